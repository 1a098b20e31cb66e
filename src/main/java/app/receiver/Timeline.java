/*
 * Declares an empty class with no fields, methods or supertype beyond Object.
 */
package app.receiver;

public class Timeline {
}
