/*
 * Holds the object a check is made against; BundleRestorer.checkTarget requires it to be set.
 */
package grouping;

public final class TargetHolder {
    public final Object target;

    public TargetHolder(Object target) {
        this.target = target;
    }
}
