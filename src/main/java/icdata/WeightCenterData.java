/*
 * Centre-of-gravity data of a balance scale, as the IC device manager reports it to its bridge.
 */
package icdata;

public class WeightCenterData {
}
