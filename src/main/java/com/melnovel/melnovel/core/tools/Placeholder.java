/*
 * Final class that declares no members.
 */
package com.melnovel.melnovel.core.tools;

public final class Placeholder {
}
