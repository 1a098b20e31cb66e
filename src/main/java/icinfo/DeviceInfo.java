/*
 * Information (model, versions) of a device of the IC device manager, as reported to its bridge.
 */
package icinfo;

public class DeviceInfo {
}
