/*
 * A stored (history) weighing of a scale, as the IC device manager reports it to its bridge.
 */
package icdata;

public class WeightHistoryData {
}
