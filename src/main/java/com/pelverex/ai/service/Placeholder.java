/*
 * Empty final class with no members or behavior.
 */
package com.pelverex.ai.service;

public final class Placeholder {
}
