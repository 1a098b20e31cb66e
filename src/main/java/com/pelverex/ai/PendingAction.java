/*
 * A deferred action posted to a handler or the UI thread; kind picks the job and the slots hold
 * its objects. Kind 3 is a cascading menu's hover action (first: the menu shown after the hovered
 * one or null, second: the hovered item, third: the hovered menu): it closes the next menu and
 * opens the item's submenu. Kind 8 shows the global room invitation dialog for an App dispatcher
 * (first: room id, second: inviter id, third: title, fourth: room type).
 */
package com.pelverex.ai;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import app.dispatch.TaskDispatcher;

import com.pelverex.ai.service.App;

import menu.ShownMenu;

public final class PendingAction implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public PendingAction(Object owner, Object first, Object second, Object third, int kind) {
        this(owner, first, second, third, null, kind);
    }

    public PendingAction(Object owner, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3: {
                ShownMenu next = (ShownMenu) first;
                MenuItem item = (MenuItem) second;
                MenuBuilder menu = (MenuBuilder) third;
                // The menu opened from the previous hover closes before the new submenu opens.
                if (next != null) {
                    next.menu.close(false);
                }
                if (item.isEnabled() && item.hasSubMenu()) {
                    menu.performItemAction(item, MenuBuilder.FLAG_KEEP_OPEN_ON_SUBMENU_OPENED);
                }
                return;
            }
            default: {
                TaskDispatcher dispatcher = (TaskDispatcher) owner;
                App.callShowGlobalInvitationDialog((App) dispatcher.target, (String) first, (String) second,
                        (String) third, (String) fourth);
                return;
            }
        }
    }
}
