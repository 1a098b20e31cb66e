/*
 * Declares an interface with no methods or constants.
 */
package com.pelverex.ai;

public interface Marker {}
