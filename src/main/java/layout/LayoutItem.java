/*
 * Something a layout anchor can list among its items: another anchor or a whole layout node.
 */
package layout;

public interface LayoutItem {
}
