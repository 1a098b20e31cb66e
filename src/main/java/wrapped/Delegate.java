/*
 * An object a wrapper stands for; the wrapper's toString is the delegate's.
 */
package wrapped;

public interface Delegate {
}
