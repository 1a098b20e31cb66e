/*
 * What to do with a result request.
 */
package app.result;

public enum ResultAction {
    DEFAULT
}
