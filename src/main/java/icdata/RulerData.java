/*
 * A measurement of a tape-measure ruler, as the IC device manager reports it to its bridge.
 */
package icdata;

public class RulerData {
}
