/*
 * A DRM session reported to the analytics listeners; its monitor guards the session state.
 */
package app.decoder;

public class DrmSessionHolder {
}
