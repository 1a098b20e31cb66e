/*
 * An empty DataHolder subclass that adds no fields or methods.
 */
package rssi;

import data.DataHolder;

public class RssiBuilder extends DataHolder {
}
