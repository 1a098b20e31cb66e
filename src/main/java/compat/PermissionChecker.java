/*
 * Permission checks and colour look-ups under the name compat.PermissionChecker: those of compat.PermissionCompat.
 */
package compat;

public class PermissionChecker extends compat.PermissionCompat {
}
