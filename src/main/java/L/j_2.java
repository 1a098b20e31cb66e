/*
 * Project accessibility node provider (AccessibilityNodeProviderCompat in the project's form): a is
 * the object that supplies the virtual nodes.
 */
package L;

public class j_2 {

    public final Object a;

    public j_2(Object provider) {
        a = provider;
    }
}
