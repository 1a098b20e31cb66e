/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.pelverex.ai;

public class AudioFragmentTask {
}
