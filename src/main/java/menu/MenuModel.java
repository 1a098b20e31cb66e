/*
 * A menu whose items a toolbar or action menu shows.
 */
package menu;

public class MenuModel {
}
