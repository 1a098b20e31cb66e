package compat;

public class PermissionHelper {
}
