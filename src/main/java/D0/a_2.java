/*
 * Base type of the events posted on the event bus.
 */
package D0;

public class a_2 {
}
