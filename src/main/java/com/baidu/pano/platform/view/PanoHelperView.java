/*
 * Builds a panorama overlay from one inflated layout and exposes toggles for its error view,
 * toast, shader and banner, plus the banner's tap action. Any child view may be missing from the
 * layout, so every method checks its view for null first. Each setter posts its change to that
 * view's message queue, so callers on any thread get the change applied later on the UI thread.
 * Showing the error view or the toast also hides the banner. A banner tap builds navigation URIs
 * from NavConfig and opens either an app URI or a web URI.
 */
package com.baidu.pano.platform.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.baidumapsdk_api.R;
import com.baidu.lbsapi.model.NavUriInfo;
import com.baidu.pano.platform.util.AppInstallChecker;
import com.baidu.pano.platform.util.NavConfig;

public class PanoHelperView {

    /**
     * Banner text view; tapping it starts launchNavigation, and showing the error view or the
     * toast hides it.
     */
    private final TextView bannerView;

    private final TextView toastView;

    private final View rootView;

    private final View shaderView;

    /**
     * Container for toastImage and toastView; showToast toggles it as a unit.
     */
    private View toastLayout;

    private TextView errorView;

    private ImageView toastImage;

    public PanoHelperView(final Context context) {
        // The layout is inflated with no parent, so nothing is shown until the caller adds the
        // view from getRootView to its own hierarchy.
        this.rootView = View.inflate(context, R.layout.pano_sdk_helper_view, null);
        this.shaderView = this.rootView.findViewById(R.id.shader_view);
        this.bannerView = (TextView) this.rootView.findViewById(R.id.banner_view);
        this.toastLayout = this.rootView.findViewById(R.id.toast_layout);
        this.toastImage = (ImageView) this.rootView.findViewById(R.id.toast_image);
        this.errorView = (TextView) this.rootView.findViewById(R.id.error);
        if (null != this.bannerView) {
            this.bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the context passed to the constructor, so navigation is launched from
                    // that context.
                    launchNavigation(context);
                }
            });
        }
        if (null != this.errorView) {
            this.errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // consumes the click so it does not reach the views below
                }
            });
        }
        this.toastView = (TextView) this.rootView.findViewById(R.id.toast_view);
    }

    public void setErrorVisible(final boolean visible) {
        if (null != this.errorView) {
            // Posting defers the change to the UI thread; because setBannerVisible posts again,
            // the banner is hidden one queue pass after the error view is shown.
            this.errorView.post(new Runnable() {
                @Override
                public void run() {
                    errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
                    if (visible) {
                        setBannerVisible(false);
                    }
                }
            });
        }
    }

    public View getRootView() {
        return this.rootView;
    }

    public void showToast(final boolean visible, final boolean isNetWorkToast) {
        if (null != this.toastLayout) {
            this.toastLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Brought to front first so the toast draws above sibling views such as the
                    // shader.
                    toastLayout.bringToFront();
                    toastLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                    if (visible) {
                        setBannerVisible(false);
                        // The flag only picks a message and image pair; hiding (visible false)
                        // leaves the text and image as they were.
                        if (isNetWorkToast) {
                            if (null != toastImage) {
                                toastImage.setImageResource(R.drawable.error_toast_image);
                            }
                            if (null != toastView) {
                                toastView.setText("抱歉，请求失败");
                            }
                        } else {
                            if (null != toastView) {
                                toastView.setText("未认证key");
                            }
                            if (null != toastImage) {
                                toastImage.setImageResource(R.drawable.invalidate_error);
                            }
                        }
                    }
                }
            });
        }
    }

    public void setShaderVisible(final boolean visible, final int color) {
        if (null != this.shaderView) {
            this.shaderView.post(new Runnable() {
                @Override
                public void run() {
                    shaderView.setVisibility(visible ? View.VISIBLE : View.GONE);
                    // The color is applied only when showing; hiding keeps the previous
                    // background.
                    if (visible) {
                        shaderView.setBackgroundColor(color);
                    }
                }
            });
        }
    }

    public void setBannerVisible(final boolean visible) {
        if (null != this.bannerView) {
            this.bannerView.post(new Runnable() {
                @Override
                public void run() {
                    bannerView.bringToFront();
                    bannerView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    private void launchNavigation(Context context) {
        NavUriInfo navUriInfo = NavConfig.getNavUriInfo();
        // Navigation needs both URIs, because which one is used is known only after checking what
        // is installed; if either is missing the tap does nothing.
        if (null == navUriInfo || null == navUriInfo.getAppUri() || null == navUriInfo.getWebUri()) {
            return;
        }

        String appUri = null;
        String webUri = null;
        // When replacement is needed, each placeholder occurrence in both URIs is swapped for the
        // value from NavConfig, so both targets carry the same value.
        if (navUriInfo.needsReplace()) {
            appUri = navUriInfo.getAppUri().replace(navUriInfo.getPlaceholder(),
                    NavConfig.getReplacement());

            webUri = navUriInfo.getWebUri().replace(navUriInfo.getPlaceholder(),
                    NavConfig.getReplacement());
        } else {
            appUri = navUriInfo.getAppUri();
            webUri = navUriInfo.getWebUri();
        }

        Intent i = null;
        // If the package is installed, an Intent carrying only the app URI as data is used;
        // otherwise the web URI is opened with ACTION_VIEW.
        if (AppInstallChecker.isInstalled(context, "com.baidu.BaiduMap")) {
            i = new Intent();
            Uri appContentUri = Uri.parse(appUri);
            i.setData(appContentUri);
        } else {
            Uri webContentUri = Uri.parse(webUri);
            i = new Intent(Intent.ACTION_VIEW, webContentUri);
        }

        context.startActivity(i);
    }
}
