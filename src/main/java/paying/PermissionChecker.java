/*
 * Permission checks and colour look-ups under the name paying.PermissionChecker: those of
 * compat.PermissionCompat.
 */
package paying;

public class PermissionChecker extends compat.PermissionCompat {
}
