/*
 * Permission checks and colour look-ups under the name compat.ColorResolver: those of compat.PermissionCompat.
 */
package compat;

public class ColorResolver extends compat.PermissionCompat {
}
