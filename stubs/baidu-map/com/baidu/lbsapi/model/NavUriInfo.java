/*
 * Stand-in for the Baidu LBS SDK's NavUriInfo (not served by any registry here): the two
 * navigation targets, one for the Baidu Map app and one for the web, and an optional placeholder
 * in them to replace.
 */
package com.baidu.lbsapi.model;

public class NavUriInfo {
    private final String appUri;
    private final String webUri;
    private final String placeholder;

    public NavUriInfo(String appUri, String webUri, String placeholder) {
        this.appUri = appUri;
        this.webUri = webUri;
        this.placeholder = placeholder;
    }

    public String getAppUri() {
        return appUri;
    }

    public String getWebUri() {
        return webUri;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    /** True when both URIs may carry the placeholder, that is when there is one. */
    public boolean needsReplace() {
        return placeholder != null && !placeholder.isEmpty();
    }
}
