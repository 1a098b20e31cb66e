/*
 * A tool job run by TaskRunner task 27.
 */
package com.melnovel.melnovel.core.tools;

public interface ToolRunner {
    void alpha();
}
