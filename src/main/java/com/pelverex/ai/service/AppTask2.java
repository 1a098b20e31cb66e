/*
 * Runnable that carries an App reference and two strings and, when run, passes them to one of two
 * static App calls chosen by mode.
 */
package com.pelverex.ai.service;

public final class AppTask2 implements Runnable {

    public final int mode;
    public final App app;
    public final String first;
    public final String second;

    public AppTask2(App app, String first, String second, int mode) {
        this.mode = mode;
        this.app = app;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Only 0 shows the global chat toast; every other mode value, not just 1, sends first and
        // second to the reject-invitation dialog call.
        switch (this.mode) {
            case 0:
                App.callShowGlobalChatToast(app, first, second);

                break;
            default:
                String invitation = first;
                App.callShowRejectInvitationDialog(app, invitation, second);
                break;
        }
    }
}
