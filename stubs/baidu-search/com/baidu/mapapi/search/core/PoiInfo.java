/*
 * Stand-in for the Baidu search SDK's PoiInfo (not served by any registry here): a point of
 * interest found near a searched place, by name.
 */
package com.baidu.mapapi.search.core;

public class PoiInfo {
    public String name;
}
