/*
 * Stand-in for the Baidu search SDK's SearchResult (not served by any registry here): the base of
 * every search answer, with its error code (NO_ERROR on success).
 */
package com.baidu.mapapi.search.core;

public class SearchResult {
    public ERRORNO error;

    public enum ERRORNO {
        NO_ERROR
    }
}
