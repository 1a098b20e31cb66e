/*
 * Binder subclass that adds no members or behavior of its own.
 */
package com.pelverex.ai.service;

import android.os.Binder;

public final class ServiceBinder extends Binder {
}
