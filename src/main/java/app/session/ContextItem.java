/*
 * One entry of the session context with its content.
 */
package app.session;

public class ContextItem {
    public String content;
}
