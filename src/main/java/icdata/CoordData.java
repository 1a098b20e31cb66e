/*
 * X/Y coordinate data of a device, as the IC device manager reports it to its bridge.
 */
package icdata;

public class CoordData {
}
