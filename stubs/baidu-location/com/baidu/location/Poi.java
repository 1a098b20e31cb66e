/*
 * Stand-in for the Baidu location SDK's Poi (not served by any registry here): a named place near
 * a location fix.
 */
package com.baidu.location;

public class Poi {
    private final String name;

    public Poi(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
