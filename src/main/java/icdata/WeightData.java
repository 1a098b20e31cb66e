/*
 * A weighing result of a scale, as the IC device manager reports it to its bridge.
 */
package icdata;

public class WeightData {
}
