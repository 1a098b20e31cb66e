/*
 * Data of a skipping rope (live or history), as the IC device manager reports it to its bridge.
 */
package icdata;

public class SkipData {
}
