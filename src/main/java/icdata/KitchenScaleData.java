/*
 * A measurement of a kitchen scale, as the IC device manager reports it to its bridge.
 */
package icdata;

public class KitchenScaleData {
}
