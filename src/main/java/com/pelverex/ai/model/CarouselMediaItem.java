/*
 * One carousel slide, either an image or a video, reached by URL. It can be built through the
 * two-argument constructor or the no-arg constructor plus setters. isVideo is true only for the
 * VIDEO type, so a null type counts as an image.
 */
package com.pelverex.ai.model;

import java.io.Serializable;

/**
 * 轮播媒体项（图片或视频）
 */
public class CarouselMediaItem implements Serializable {
    public enum Type { IMAGE, VIDEO }
    private Type type;
    private String url;

    public CarouselMediaItem() {}

    public CarouselMediaItem(Type type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getUrl() { return url; }

    public boolean isVideo() { return type == Type.VIDEO; }

    public void setType(Type type) { this.type = type; }

    public void setUrl(String url) { this.url = url; }
}
