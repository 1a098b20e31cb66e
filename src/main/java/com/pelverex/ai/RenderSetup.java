/*
 * What a markdown renderer renders with: the node handlers the plugins registered and the look.
 */
package com.pelverex.ai;

public final class RenderSetup {
    public final Object handlerMap;
    public final Object configuration;

    public RenderSetup(Object handlerMap, Object configuration) {
        this.handlerMap = handlerMap;
        this.configuration = configuration;
    }
}
