package compat;

public class PermissionCompat {
}
