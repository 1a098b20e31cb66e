/*
 * Owner of the sections a section lookup is built for.
 */
package com.pelverex.ai;

public interface SectionHost {
}
