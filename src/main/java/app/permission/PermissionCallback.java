package app.permission;

/**
 * Told when a permission request has been answered.
 */
public abstract class PermissionCallback {
}
