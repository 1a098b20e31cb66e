/*
 * Permission checks and colour look-ups under the name compat.PermissionHelper: those of compat.PermissionCompat.
 */
package compat;

public class PermissionHelper extends compat.PermissionCompat {
}
