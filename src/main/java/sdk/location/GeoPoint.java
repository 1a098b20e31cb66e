/*
 * A cached position of the KangYun SDK, in degrees.
 */
package sdk.location;

public final class GeoPoint {
    public double longitude;
    public double latitude;
}
