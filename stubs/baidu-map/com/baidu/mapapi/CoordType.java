/*
 * Stand-in for the Baidu map SDK's CoordType (not served by any registry here): the coordinate
 * systems the app names, only BD09LL (Baidu latitude/longitude).
 */
package com.baidu.mapapi;

public enum CoordType {
    BD09LL
}
