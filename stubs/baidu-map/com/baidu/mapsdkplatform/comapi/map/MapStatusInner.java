/*
 * Stand-in for the Baidu map SDK's MapStatusInner (not served by any registry here): the map
 * status handed to touch listeners. The app reads nothing from it, so it carries nothing.
 */
package com.baidu.mapsdkplatform.comapi.map;

public class MapStatusInner {
}
