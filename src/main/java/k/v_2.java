/*
 * Project menu-presenter callback (appcompat's MenuPresenter.Callback in the project's form): a
 * reports a menu closed, t a submenu about to open (true when the callback handled it).
 */
package k;

public interface v_2 {

    void a(j_2 menu, boolean allMenusAreClosing);

    boolean t(j_2 subMenu);
}
