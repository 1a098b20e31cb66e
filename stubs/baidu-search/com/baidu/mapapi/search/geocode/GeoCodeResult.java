/*
 * Stand-in for the Baidu search SDK's GeoCodeResult (not served by any registry here): the answer
 * to an address-to-coordinate search; the app reads nothing from it.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
