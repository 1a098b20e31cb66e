/*
 * Marks a value object that can be stored and restored under fixed keys.
 */
package app.receiver;

public interface KeyedValue {
}
