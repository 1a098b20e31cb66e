/*
 * Project action-menu item click listener (appcompat's ActionMenuView.OnMenuItemClickListener in
 * the project's form): the listener an action menu view hands its item clicks to. The one in use is
 * a PayloadHolder whose payload is the Toolbar; TaskDispatcher reads that toolbar and does the
 * click handling itself, so no method is declared here.
 */
package androidx.appcompat.widget;

public interface ActionMenuItemClickListener {
}
