/*
 * Stand-in for the Baidu map engine's internal MapStatus (not served by any registry here): the
 * tilt state the overlook gesture reads and changes, the current
 * overlook angle, its lower limit and whether it springs back when the fingers lift.
 */
package com.baidu.platform.comapi.map;

public class MapStatus {
    public int overlooking;
    public int minOverlooking;
    public boolean bOverlookSpringback;

    public MapStatus() {
    }

    MapStatus(MapStatus other) {
        this.overlooking = other.overlooking;
        this.minOverlooking = other.minOverlooking;
        this.bOverlookSpringback = other.bOverlookSpringback;
    }
}
