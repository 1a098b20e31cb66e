/*
 * An empty class in app.receiver that declares no fields, constructors or methods.
 */
package app.receiver;

public class CacheKey {
}
