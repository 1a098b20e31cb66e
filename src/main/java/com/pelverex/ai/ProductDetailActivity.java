/*
 * Shows one product passed in the launching Intent. It first fills the title, price, spec text,
 * carousel, description and reviews from local caches (SharedPreferences plus files in the cache
 * directory), then requests fresh details with OkHttp and hands the response to
 * ProductDetailCallback. refreshCarousel owns the carousel adapter, its page-change callback and
 * the auto-scroll runnable posted on mainHandler, and onDestroy tears all three down. Checkout is
 * split into request steps whose logs label them 3/5, 4/5 and 5/5 (submitOrder, fetchOrderNo,
 * startAlipayPay), each answered by a PaymentStepCallback with its own step code. Those steps
 * share currentOrderNo, paying, payTaskRunning and pendingResetTask, and resetPayState puts them
 * back to idle.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverex.ai.model.Address;
import com.pelverex.ai.model.CarouselMediaItem;
import com.pelverex.ai.model.Product;
import com.pelverex.ai.model.Review;
import com.pelverex.ai.model.SpecGroup;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.CartManager;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.view.LongPressView;
import app.adapter.CarouselAdapter;
import app.adapter.CircleFitTransformation;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 商品详情页
 */
public class ProductDetailActivity extends androidx.appcompat.app.BaseActivity {
    public static final int DEFAULT_STATE = 0;

    /**
     * Static because the static helpers parseReviews, fetchOrderNo and submitOrder log with it
     * too.
     */
    private static final String TAG = "ProductDetail";

    // 当前处于支付流程的唯一订单号
    public String currentOrderNo;
    // 支付状态标志
    public boolean paying           = false;
    // 支付宝 PayTask 运行标志：运行中时延迟重试
    public final AtomicBoolean payTaskRunning = new AtomicBoolean(false);

    public static final int INITIAL_STATE = 0;
    public int quantity = 1;
    /**
     * Sent as the NOTE field of the settlement body after AppUtils.truncateTitle; it stays empty
     * unless something else assigns it.
     */
    public String buyerNote = "";
    /**
     * Set once in onCreate from the "extra_product" extra, and the activity finishes if it is
     * missing. Most methods below dereference it without a check.
     */
    public Product product;
    /**
     * Stays null until onActivityResult receives request code 200 with RESULT_OK. submitOrder
     * reads it without a null check, so an address must be chosen before settlement runs.
     */
    public Address address;

    public ViewPager2 carouselPager;
    public LinearLayout indicatorContainer;
    public TextView titleView, priceView, marketPriceView, specView;
    public WebView descriptionWebView;
    public View favoriteView, shareView;
    public TextView cartActionView, buyButton;
    public LinearLayout specLayout;
    public LinearLayout reviewContainer;

    public CarouselAdapter carouselAdapter;
    /**
     * Refilled in place from the looppic cache, the product's own carousel items or its main
     * image. refreshCarousel must be called after each refill so that the adapter and the
     * indicator dots are rebuilt from it.
     */
    public final ArrayList<CarouselMediaItem> carouselItems = new ArrayList<>();
    /**
     * Filled from the cached review JSON through parseReviews. refreshReviews shows at most the
     * first two entries.
     */
    public final ArrayList<Review> reviews = new ArrayList<>();

    /**
     * Main-looper handler that runs the carousel auto-scroll. onDestroy removes every callback and
     * message it still holds.
     */
    public Handler mainHandler;
    public OkHttpClient httpClient;
    public OkHttpClient client;
    public CartManager cartService;
    public Dialog confirmDialog, addressDialog;
    public Dialog buyDialog, carouselDialog;
    public boolean specConfirmed;
    /**
     * Runnable posted on the buy button. resetPayState removes it from that same view and then
     * clears this field.
     */
    public PayResetTask pendingResetTask;
    // 45 秒支付链超时任务（ActivityTask 11），仍在支付中时自动重置
    public ActivityTask timeoutTask;
    /**
     * Posted by scheduleAutoScroll with a 3000 ms delay. It is removed before each repost, so at
     * most one copy is ever pending.
     */
    public final PeriodicTaskRunnable autoScrollTask = new PeriodicTaskRunnable(this, 6);

    // ======================== 生命周期 ========================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // cartService, httpClient and mainHandler are created before any listener or request is
        // set up, because the callbacks registered below use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        cartService = CartManager.getInstance(this);

        // Connects time out after 15 s and reads after 30 s. This client carries the detail
        // request and every payment step request.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        mainHandler = new Handler(Looper.getMainLooper());

        ImageView backBtn = findViewById(R.id.product_back);
        // Each ProductDetailClickListener receives the activity and a distinct integer code (0, 5,
        // 7, 8, 9, 10), which is all that separates the buttons' handlers.
        if (backBtn != null) backBtn.setOnClickListener(new ProductDetailClickListener(this, 0));

        carouselPager          = findViewById(R.id.product_carousel_pager);
        indicatorContainer     = findViewById(R.id.product_indicator);
        titleView              = findViewById(R.id.product_title);
        priceView              = findViewById(R.id.product_price);
        descriptionWebView     = findViewById(R.id.product_description_webview);
        specLayout             = findViewById(R.id.spec_layout);
        marketPriceView        = findViewById(R.id.product_market_price);
        specView               = findViewById(R.id.product_spec);
        favoriteView           = findViewById(R.id.product_favorite);
        shareView              = findViewById(R.id.product_share);
        cartActionView         = findViewById(R.id.product_add_to_cart);

        carouselPager.setNestedScrollingEnabled(false);
        // Tells the pager to keep two pages built on each side of the current one.
        carouselPager.setOffscreenPageLimit(2);

        WebSettings webSettings = descriptionWebView.getSettings();
        // JavaScript and DOM storage are on, and network images load automatically. The cache mode
        // serves cached resources before going to the network.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Scale 1 combined with wide viewport and overview mode lets the page fit itself to the
        // screen width. The background uses colorBg so it matches the HTML body colour set in
        // buildDetailHtml.
        descriptionWebView.setInitialScale(1);
        descriptionWebView.setBackgroundColor(getColor(R.color.colorBg));
        descriptionWebView.setScrollBarStyle(
                WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        descriptionWebView.setOverScrollMode(
                WebView.OVER_SCROLL_NEVER);
        descriptionWebView.setWebViewClient(new InstructionWebViewClient(this, 1));

        if (favoriteView != null)
            favoriteView.setOnClickListener(new ProductDetailClickListener(this, 5));
        if (shareView != null)
            shareView.setOnClickListener(new ProductDetailClickListener(this, 7));
        if (cartActionView != null)
            cartActionView.setOnClickListener(new ProductDetailClickListener(this, 8));

        TextView backToHome = findViewById(R.id.product_back_to_home);
        if (backToHome != null)
            backToHome.setOnClickListener(new ProductDetailClickListener(this, 10));

        LinearLayout priceActionText = findViewById(R.id.product_price_action_text);
        reviewContainer = findViewById(R.id.product_reviews_list);
        buyButton       = findViewById(R.id.product_buy_button);

        // Runs before the product check, so the "暂无评价" placeholder shows at once. It is replaced
        // if the review cache parses into entries.
        if (reviewContainer != null) refreshReviews();
        if (buyButton != null) buyButton.setOnClickListener(new ProductDetailClickListener(this, 9));

        product = (Product) getIntent().getSerializableExtra("extra_product");
        // Finishing here and returning keeps the null product from reaching the many dereferences
        // below.
        if (product == null) {
            Toast.makeText(this, "商品数据加载失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        titleView.setText(product.getName());
        // Shows the raw price at first. refreshViews and selectStyle later switch the label to
        // getCurrentPrice.
        priceView.setText("¥" + product.getPrice());
        if (specView != null) {
            String g = product.getGuige();
            if (g != null && !g.isEmpty()) { specView.setText(g); specView.setVisibility(View.VISIBLE); }
            else specView.setVisibility(View.GONE);
        }

        // Reads the cached carousel list stored under "looppic_" plus the product id. Entries are
        // separated by '|', and a "video:" prefix marks a video. For example, "a.jpg|video:b.mp4"
        // gives IMAGE a.jpg and VIDEO b.mp4; substring(6) drops the six-character prefix.
        String looppicJoined = getSharedPreferences("looppic_cache", MODE_PRIVATE)
                .getString("looppic_" + product.getId(), null);
        if (looppicJoined != null && !looppicJoined.isEmpty()) {
            carouselItems.clear();
            for (String item : looppicJoined.split("\\|")) {
                // An empty middle segment, as in "a||b", is skipped rather than added as a blank
                // item.
                if (item.isEmpty()) continue;
                CarouselMediaItem mediaItem = new CarouselMediaItem();
                if (item.startsWith("video:")) {
                    mediaItem.setType(CarouselMediaItem.Type.VIDEO);
                    mediaItem.setUrl(item.substring(6));
                } else {
                    mediaItem.setType(CarouselMediaItem.Type.IMAGE);
                    mediaItem.setUrl(item);
                }
                carouselItems.add(mediaItem);
            }
            refreshCarousel();
        } else {
            // With no cached list, the product's main image alone fills the carousel. With no main
            // image either, the carousel is left untouched until details arrive.
            String firstImage = product.getImageUrl();
            if (firstImage != null && !firstImage.isEmpty()) {
                carouselItems.clear();
                carouselItems.add(new CarouselMediaItem(CarouselMediaItem.Type.IMAGE, firstImage));
                refreshCarousel();
            }
        }

        String cachedInfo = readInfoCache(product.getId());
        // Kept so the detail callback can fall back to it. The base URL passed below lets relative
        // image and link paths in the cached HTML resolve against the shop site.
        cachedDetail = cachedInfo;
        if (cachedInfo != null && !cachedInfo.isEmpty())
            descriptionWebView.loadDataWithBaseURL(
                    "https://www.shop.example/",
                    buildDetailHtml(cachedInfo),
                    "text/html", "UTF-8", null);

        String cachedReviews = null;
        String productId = product.getId();
        if (productId != null && !productId.isEmpty()) {
            try {
                // The review cache is "say_<id>.json" in the cache directory, read whole into a
                // buffer sized by the file length. It is parsed with the same parseReviews used
                // for network data, and read failures are only logged.
                File cacheFile = new File(getCacheDir(), "say_" + productId + ".json");
                if (cacheFile.exists()) {
                    byte[] buf = new byte[(int) cacheFile.length()];
                    FileInputStream fis = new FileInputStream(cacheFile);
                    fis.read(buf); fis.close();
                    cachedReviews = new String(buf, "UTF-8");
                    Log.d(TAG, "say缓存命中: " + cacheFile.length() + "字节");
                }
            } catch (Exception ex) {
                Log.w(TAG, "读取say缓存失败: " + ex.getMessage());
            }
        }
        if (cachedReviews != null && !cachedReviews.isEmpty()) {
            ArrayList<Review> parsed = parseReviews(cachedReviews);
            reviews.clear(); reviews.addAll(parsed);
            if (reviewContainer != null) refreshReviews();
        }

        // The detail request is keyed by the product id, and ProductDetailCallback handles both
        // the answer and any failure.
        String url = "https://www.shop.example/jy/go/we.aspx?ituid=116&itjid=11610&itcid=11610&keyvalue=" + product.getId();
        Log.d(TAG, "请求详情URL: " + url);
        Request request = new Request.Builder().url(url)
                .get().build();
        httpClient.newCall(request).enqueue(new ProductDetailCallback(this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The auto-scroll runnable is removed and the carousel's player released before every
        // remaining handler message is dropped.
        if (mainHandler != null) mainHandler.removeCallbacks(autoScrollTask);
        if (carouselAdapter != null) carouselAdapter.releasePlayer();
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The cart can change on other screens, so the badge is recounted each time this screen
        // returns.
        updateCartBadge();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 200 is the address picker's result. The four constructor arguments default
        // to "" when absent, and they receive base_address and detail_address as province and
        // city. The structured province, city, district, street and keyid extras go through the
        // setters and may stay null, while latitude and longitude default to 0.0.
        if (requestCode == 200 && resultCode == RESULT_OK && data != null) {
            String province = data.getStringExtra("base_address");
            String city     = data.getStringExtra("detail_address");
            String inName   = data.getStringExtra("contact_name");
            String inPhone  = data.getStringExtra("phone_number");
            if (province == null) province = "";
            if (city     == null) city     = "";
            if (inName   == null) inName   = "";
            if (inPhone  == null) inPhone  = "";

            address = new Address(province, city, inName, inPhone);
            address.setProvince(data.getStringExtra("province"));
            address.setCity(data.getStringExtra("city"));
            address.setDistrict(data.getStringExtra("district"));
            address.setStreet(data.getStringExtra("street"));
            address.setLatitude(data.getDoubleExtra("latitude", 0.0));
            address.setLongitude(data.getDoubleExtra("longitude", 0.0));
            address.setKeyid(data.getStringExtra("keyid"));

            // Refreshes the visible dialog row. The "name phone" line appears only when either
            // value exists, and trim removes the stray space. For example, name "" and phone "138"
            // with base "A" and detail "B" shows "138\nAB".
            if (addressDialog != null && addressDialog.isShowing()) {
                TextView itemAddress = addressDialog.findViewById(R.id.address_item);
                if (itemAddress != null) {
                    String phoneToShow = !inPhone.isEmpty() ? inPhone : "";
                    String nameToShow  = !inName.isEmpty() ? inName : "";
                    StringBuilder sb = new StringBuilder();
                    if (!nameToShow.isEmpty() || !phoneToShow.isEmpty())
                        sb.append(nameToShow).append(" ").append(phoneToShow).append("\n");
                    sb.append(province).append(city);
                    itemAddress.setText(sb.toString().trim());
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back presses are swallowed while a payment is in progress, so the flow cannot be left
        // half done.
        if (paying) {
            Log.d(TAG, "【支付】支付中阻止返回 | orderNo=" + currentOrderNo);
            return;
        }
        // Only one layer closes per press: the confirm dialog first, then the address dialog, then
        // the activity itself.
        if (confirmDialog != null && confirmDialog.isShowing())
            confirmDialog.dismiss();
        else if (addressDialog != null && addressDialog.isShowing())
            addressDialog.dismiss();
        else
            super.onBackPressed();
    }

    // ======================== 详情HTML ========================

    public final String buildDetailHtml(String rawHtml) {
        // Entities are decoded one level only, because &amp; is replaced last. For example,
        // "&amp;lt;" becomes "&lt;", not "<". Plain-http links to the shop host are rewritten to
        // https.
        String html = rawHtml
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&")
                .replace("&#39;", "'")
                .replace("http://www.shop.example", "https://www.shop.example");
        // Masking with 0xFFFFFF drops the alpha byte, so a colour of 0xFF121212 becomes "#121212"
        // for CSS.
        String bgColor   = String.format("#%06X",
                0xFFFFFF & getColor(R.color.colorBg));
        String textColor = String.format("#%06X",
                0xFFFFFF & getColor(R.color.colorTextPrimary));
        // The style block caps images and text blocks at the screen width and turns off user zoom,
        // so the description never scrolls sideways.
        return "<!DOCTYPE html><html><head>"
                + "<meta charset='UTF-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'>"
                + "<style>"
                + "*{box-sizing:border-box;}"
                + "body{margin:0;padding:8px 0;background:" + bgColor + ";color:" + textColor + ";font-size:16px;line-height:1.3;word-wrap:break-word;overflow-x:hidden;}"
                + "img{max-width:100%;width:auto;height:auto;display:block;margin:8px auto;border-radius:4px;object-fit:contain;}"
                + "b,strong{color:" + textColor + ";}"
                + "div,p,span{max-width:100%;overflow-wrap:break-word;}"
                + "</style></head><body>"
                + html
                + "</body></html>";
    }

    // ======================== 轮播 ========================

    public final void refreshCarousel() {
        // The old adapter's player is released and the old page callback unregistered before
        // anything is rebuilt, so callbacks do not pile up across refreshes.
        if (carouselAdapter != null) carouselAdapter.releasePlayer();
        if (pageChangeCallback != null) {
            carouselPager.unregisterOnPageChangeCallback(pageChangeCallback);
            pageChangeCallback = null;
        }
        if (carouselItems.isEmpty()) {
            // An empty list still gets an empty adapter, which clears stale pages. Both null
            // arguments are acceptable here only because there is nothing to click. Calling
            // updateIndicators(0) then clears the dots.
            carouselPager.setAdapter(new CarouselAdapter(new ArrayList<>(), null, null));
            updateIndicators(0);
            return;
        }
        carouselAdapter = new CarouselAdapter(carouselItems,
                new ProductDetailRef(this), new ProductDetailCallback(this));
        carouselPager.setAdapter(carouselAdapter);

        if (carouselItems.size() > 1) {
            // 起始页放在中段，便于左右循环滑动
            int realCount = carouselAdapter.getRealCount();
            // For example, 3 real items start at page 1500, a multiple of the count with 1500
            // pages to its left. A count of 0 or less falls back to page 0.
            int startPage = realCount <= 0 ? 0 : realCount * 500;
            carouselPager.setCurrentItem(startPage, false);
        }

        // Code 2 selects this page callback's behaviour. The dots are reset to the first item
        // before auto-scroll is rescheduled from scratch.
        pageChangeCallback = new androidx.viewpager2.widget.DotIndicatorPageCallback(this, 2);
        carouselPager.registerOnPageChangeCallback(pageChangeCallback);
        updateIndicators(0);
        if (mainHandler != null) mainHandler.removeCallbacks(autoScrollTask);
        scheduleAutoScroll();
    }

    public androidx.viewpager2.widget.DotIndicatorPageCallback pageChangeCallback;

    public final void scheduleAutoScroll() {
        if (mainHandler == null) return;
        // With a single real item there is nothing to rotate, so nothing is posted. With no
        // adapter yet, the post still happens.
        if (carouselAdapter != null && carouselAdapter.getRealCount() <= 1) return;
        mainHandler.removeCallbacks(autoScrollTask);
        mainHandler.postDelayed(autoScrollTask, 3000);
    }

    /**
     * Rebuilds every dot on each call. position must be a real index from 0 to size-1, and the
     * active dot is 24 px wide against 12 px for the others. One item or none leaves the container
     * empty.
     */
    public final void updateIndicators(int position) {
        if (indicatorContainer == null) return;
        indicatorContainer.removeAllViews();
        int total = carouselItems.size();
        if (total <= 1) return;
        for (int i = 0; i < total; i++) {
            ImageView dot = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    i == position ? 24 : 12, 12);
            lp.setMargins(6, 0, 6, 0);
            dot.setLayoutParams(lp);
            dot.setImageResource(i == position
                    ? R.drawable.bg_indicator_active
                    : R.drawable.bg_indicator_inactive);
            indicatorContainer.addView(dot);
        }
    }

    // ======================== 评论 ========================

    public final void refreshReviews() {
        // Callers check reviewContainer for null first, because it is used here without a check.
        reviewContainer.removeAllViews();
        if (reviews.isEmpty()) {
            TextView emptyTv = new TextView(this);
            emptyTv.setText("暂无评价");
            emptyTv.setTextColor(0x80FFFFFF);
            emptyTv.setTextSize(14);
            emptyTv.setPadding(0, 8, 0, 8);
            reviewContainer.addView(emptyTv);
            return;
        }

        final int MAX_SHOW_REVIEWS = 2;
        int reviewsToShow = Math.min(reviews.size(), MAX_SHOW_REVIEWS);
        for (int i = 0; i < reviewsToShow; i++) {
            View reviewView = LayoutInflater.from(this)
                    .inflate(R.layout.item_product_review, reviewContainer, false);
            Review review = reviews.get(i);
            // Once the activity is finishing or destroyed, the row is added bare and every Glide
            // load is skipped, since Glide rejects a destroyed activity.
            if (isFinishing() || isDestroyed()) { reviewContainer.addView(reviewView); continue; }

            ImageView avatarImg = reviewView.findViewById(R.id.review_avatar);
            if (avatarImg != null) {
                String avatarUrl = review.getAvatarUrl();
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    Glide.with(this).load(avatarUrl)
                            .placeholder(R.drawable.ic_default_avatar)
                            .error(R.drawable.ic_default_avatar)
                            .transform(new CircleFitTransformation())
                            .into(avatarImg);
                } else {
                    Glide.with(this).load(R.drawable.ic_default_avatar)
                            .transform(new CircleFitTransformation())
                            .into(avatarImg);
                }
            }

            TextView nameTv = reviewView.findViewById(R.id.review_name);
            if (nameTv != null) nameTv.setText(review.getMaskedUserName());

            TextView contentTv = reviewView.findViewById(R.id.review_content);
            if (contentTv != null) contentTv.setText(review.getContent());

            LinearLayout starsLayout = reviewView.findViewById(R.id.review_stars);
            if (starsLayout != null) {
                starsLayout.removeAllViews();
                int rating = review.getRating();
                // Stars are 12 dp converted to pixels by screen density. A rating of 3 gives three
                // filled and two empty stars, above 5 fills all five, and 0 or below leaves all
                // five empty.
                int starSize = (int)(12 * getResources().getDisplayMetrics().density);
                for (int j = 0; j < 5; j++) {
                    ImageView star = new ImageView(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(starSize, starSize);
                    lp.setMargins(2, 0, 2, 0);
                    star.setLayoutParams(lp);
                    star.setImageResource(j < rating ? R.drawable.ic_star_filled : R.drawable.ic_star_empty);
                    starsLayout.addView(star);
                }
            }

            LinearLayout imagesLayout = reviewView.findViewById(R.id.review_images);
            if (imagesLayout != null) {
                imagesLayout.removeAllViews();
                // Each thumbnail is 80 dp with a 4 dp gap. A tap passes its URL to
                // ActionClickListener4 with code 10.
                ArrayList<String> images = review.getBuyerImages();
                if (!images.isEmpty()) {
                    imagesLayout.setVisibility(View.VISIBLE);
                    int imgSize = (int)(80 * getResources().getDisplayMetrics().density);
                    int margin  = (int)(4 * getResources().getDisplayMetrics().density);
                    for (String imgUrl : images) {
                        ImageView iv = new ImageView(this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgSize, imgSize);
                        lp.setMargins(0, 0, margin, 0);
                        iv.setLayoutParams(lp);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setClickable(true);
                        iv.setFocusable(true);
                        Glide.with(this).load(imgUrl).placeholder(R.drawable.placeholder_bg).into(iv);
                        iv.setOnClickListener(new ActionClickListener4(this, 10, imgUrl));
                        imagesLayout.addView(iv);
                    }
                } else {
                    imagesLayout.setVisibility(View.GONE);
                }
            }

            TextView timeTv = reviewView.findViewById(R.id.review_time);
            if (timeTv != null) timeTv.setText(review.getTime());

            reviewContainer.addView(reviewView);
        }
    }

    // ======================== 评论解析 ========================

    public static ArrayList<Review> parseReviews(String jsonResult) {
        // Finds the "say": key by text search instead of parsing the whole document, then takes
        // only that array. Any exception, including null input or a non-object element, is logged,
        // and the entries collected so far are returned.
        ArrayList<Review> reviews = new ArrayList<>();
        try {
            String searchKey = "\"say\":";
            int sayFieldIdx = jsonResult.indexOf(searchKey);
            if (sayFieldIdx < 0) {
                Log.d(TAG, "JSON中未找到say字段");
                return reviews;
            }

            int arrayStart = jsonResult.indexOf('[', sayFieldIdx);
            if (arrayStart < 0) return reviews;

            // Brackets are counted outside strings only, and the character after a backslash is
            // skipped. So in "say":[{"BuyerSay":"a]b"}] the ']' inside the text does not end the
            // array. With no closing bracket the result is empty.
            boolean inString = false;
            int depth = 0, arrayEnd = -1;
            for (int i = arrayStart; i < jsonResult.length(); i++) {
                char c = jsonResult.charAt(i);
                if (inString) {
                    if (c == '\\') i++;
                    else if (c == '"') inString = false;
                } else {
                    if (c == '"') inString = true;
                    else if (c == '[') depth++;
                    else if (c == ']') {
                        depth--;
                        if (depth == 0) { arrayEnd = i + 1; break; }
                    }
                }
            }
            if (arrayEnd < 0) return reviews;

            String sayJson = jsonResult.substring(arrayStart, arrayEnd);
            Log.d(TAG, "say数组JSON长度: " + sayJson.length());
            Log.d(TAG, "say数组内容前200字符: " + (sayJson.length() > 200 ? sayJson.substring(0, 200) : sayJson));

            JsonArray gsonArray =
                    JsonParser.parseString(sayJson).getAsJsonArray();

            Log.d(TAG, "say数组解析成功，共" + gsonArray.size() + "条评价");

            for (JsonElement el : gsonArray) {
                JsonObject obj = el.getAsJsonObject();
                String userId    = obj.has("UserID")    ? obj.get("UserID").getAsString()    : "";
                String userName  = obj.has("UserName")  ? obj.get("UserName").getAsString()  : "";
                // A missing Mscore counts as "5", and a non-numeric one also falls back to 5
                // through the parse below. An empty or missing UserImg uses BuyerImg as the
                // avatar.
                String scoreStr  = obj.has("Mscore")    ? obj.get("Mscore").getAsString()    : "5";
                String buyerSay  = obj.has("BuyerSay")  ? obj.get("BuyerSay").getAsString()  : "";
                String dateStr   = obj.has("Sdate")     ? obj.get("Sdate").getAsString()     : "";
                String buyerImg  = obj.has("BuyerImg")  ? obj.get("BuyerImg").getAsString()  : "";
                String avatarUrl = obj.has("UserImg")   ? obj.get("UserImg").getAsString()   : "";
                if (avatarUrl.isEmpty()) avatarUrl = buyerImg;

                int score = 5;
                try { score = Integer.parseInt(scoreStr); } catch (NumberFormatException ignored) {}

                reviews.add(new Review(score, avatarUrl, userName, buyerSay, dateStr, buyerImg));
            }
        } catch (Exception e) {
            Log.w(TAG, "解析say数组失败: " + e.getMessage(), e);
        }
        return reviews;
    }

    // 从 JSON 文本中取出指定键的字符串值，并处理常见转义
    public static String extractJsonString(String json, String key) {
        // The marker must match "key":" exactly, with no space after the colon, and an absent key
        // yields "". Reading stops at the first unescaped quote or at the end of the text.
        String marker = "\"" + key + "\":\"";
        int markerIdx = json.indexOf(marker);
        if (markerIdx < 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = markerIdx + marker.length(); i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                char next = json.charAt(i + 1);
                switch (next) {
                    case '"':  sb.append('"');  break;
                    case '/':  sb.append('/');  break;
                    case '\\': sb.append('\\'); break;
                    case 'n':  sb.append('\n'); break;
                    case 'r':  sb.append('\r'); break;
                    case 't':  sb.append('\t'); break;
                    case 'u':
                        // \\uXXXX 转义直接跳过
                        if (i + 5 < json.length()) i += 5;
                        continue;
                    default:
                        // An unknown escape keeps its backslash, and the next character is copied
                        // on the following pass, so "\x" stays "\x".
                        sb.append(c);
                        continue;
                }
                i++;
                continue;
            }
            if (c == '"') break;
            sb.append(c);
        }
        return sb.toString();
    }

    // ======================== 购买逻辑 ========================

    public static void fetchOrderNo(ProductDetailActivity activity, TextView buyButton, double totalAmount) {
        // Logged as step 4/5. It sends a GET carrying the session itsid from App, and the
        // PaymentStepCallback step code 0 handles the answer.
        buyButton.setText("获取订单...");
        String itsid = App.getInstance().getItsid();
        String url = AppConstants.weChatUrl + "itjid=0107&itcid=11627&itsid=" + itsid;
        Log.d(TAG, "【支付4/5】获取服务器订单号 | currentOrderNo=" + activity.currentOrderNo);
        Request req = new Request.Builder().url(url).get().build();
        activity.httpClient.newCall(req).enqueue(
                new PaymentStepCallback(activity, buyButton, totalAmount, 0));
    }

    public static void submitOrder(ProductDetailActivity activity, TextView buyButton, double totalAmount) {
        // Logged as step 3/5. It posts the settlement JSON, and PaymentStepCallback step code 4
        // receives the result. address must be non-null here.
        buyButton.setText("结算中...");
        String itsid = App.getInstance().getItsid();

        String phoneUrl = "https://www.shop.example/jy/go/phone.aspx?mbid=122&ituid=116&itsid=" + itsid;

        Log.d(TAG, "【支付3/5】结算订单 | orderNo=" + activity.currentOrderNo);
        Address address = activity.address;
        JSONObject body = new JSONObject();
        // Null address parts are sent as "". If the joined address and detail text is empty, a
        // fixed placeholder is sent instead. If a put throws, the body goes out with whatever
        // fields were already added.
        try {
            body.put("MCODE", "");
            body.put("OPID", "1200");
            body.put("UNITID", "1001");
            body.put("NUM", "");
            body.put("USERID", "0");
            body.put("NOTE", AppUtils.truncateTitle(activity.buyerNote));
            body.put("AMT", totalAmount);
            body.put("XXSQ", "SQB");
            body.put("RURL", "/subPackages/package/pages/jiesuan-payResult/jiesuan-payResult");
            body.put("type", 1);
            body.put("username", address.getContactName() != null ? address.getContactName() : "");
            body.put("phone", address.getPhoneNumber()   != null ? address.getPhoneNumber()   : "");
            String addr = (address.getAddress()       != null ? address.getAddress()       : "")
                        + (address.getDetailAddress() != null ? address.getDetailAddress() : "");
            body.put("address",   addr.isEmpty() ? "示例路店" : addr);
            body.put("province",  address.getProvince() != null ? address.getProvince() : "");
            body.put("city",      address.getCity()     != null ? address.getCity()     : "");
            body.put("district",  address.getDistrict() != null ? address.getDistrict() : "");
            body.put("street",    address.getStreet()   != null ? address.getStreet()   : "");
            body.put("latitude",  address.getLatitude());
            body.put("longitude", address.getLongitude());
            body.put("keyid",     address.getKeyid()    != null ? address.getKeyid()    : "");
            // "extra" is sent as a string that holds JSON text, not as a nested object.
            body.put("extra", "{\"in_lite_app\":true}");
        } catch (Exception ignored) {}

        Request req = new Request.Builder().url(phoneUrl)
                .post(RequestBody.create(body.toString(),
                        MediaType.parse("application/json")))
                .build();
        activity.httpClient.newCall(req).enqueue(
                new PaymentStepCallback(activity, buyButton, totalAmount, 4));
    }

    // ======================== 支付宝支付 ========================

    public final void startAlipayPay(TextView buyButton, double totalAmount) {
        // While the PayTask flag is set, this call re-posts itself on the button every 500 ms
        // through ProductDetailRunnable2 until the flag clears.
        if (payTaskRunning.get()) {
            Log.w(TAG, "【支付5/5】支付宝 PayTask 正在运行中，延迟500ms重试");
            buyButton.postDelayed(
                    new ProductDetailRunnable2(this, buyButton, totalAmount, 0), 500);
            return;
        }
        buyButton.setText("拉起支付...");

        JSONObject body = new JSONObject();
        try {
            body.put("OutTradeNo", currentOrderNo);
            // Locale.US keeps a dot as the decimal separator, so 12.5 is sent as "12.50" whatever
            // the device locale. The log line below uses the default locale.
            body.put("TotalAmount", String.format(java.util.Locale.US, "%.2f", totalAmount));
            body.put("Subject", product.getName() != null ? product.getName() : "星辰商城商品");
        } catch (Exception ignored) {}

        Log.d(TAG, "【支付5/5】请求支付宝预下单 | orderNo=" + currentOrderNo
                + " | amount=" + String.format("%.2f", totalAmount));
        Request req = new Request.Builder()
                .url(AppConstants.alipayCreateUrl)
                .post(RequestBody.create(body.toString(),
                        MediaType.parse("application/json")))
                .build();
        // PaymentStepCallback step code 1 handles the pre-order reply. product must be non-null
        // for the subject above.
        httpClient.newCall(req).enqueue(
                new PaymentStepCallback(this, buyButton, totalAmount, 1));
    }

    // ======================== 工具 ========================

    public static void applyClickableState(View view, boolean clickable) {
        // The flag is inverted: true locks the dialog's back, tab, list and button controls, and
        // false unlocks them. resetPayState passes false.
        ImageView back = view.findViewById(R.id.addr_confirm_back);
        if (back != null) back.setEnabled(!clickable);
        View sheng = view.findViewById(R.id.tab_sheng);
        View shi   = view.findViewById(R.id.tab_shi);
        if (sheng != null) sheng.setClickable(!clickable);
        if (shi   != null) shi.setClickable(!clickable);
        View addrList = view.findViewById(R.id.address_list);
        if (addrList != null) addrList.setClickable(!clickable);
        View cancelBtn  = view.findViewById(R.id.cancel_button);
        View confirmBtn = view.findViewById(R.id.confirm_button);
        if (cancelBtn  != null) cancelBtn.setClickable(!clickable);
        if (confirmBtn != null) confirmBtn.setClickable(!clickable);
    }

    /**
     * Clears paying and the pending reset, unlocks the address dialog if it is showing, and
     * restores the button text and clickability. currentOrderNo and payTaskRunning are left as
     * they are.
     */
    public final void resetPayState(TextView buyButton) {
        Log.d(TAG, "【支付】重置购买状态 | orderNo=" + currentOrderNo);
        paying          = false;
        if (pendingResetTask != null) {
            if (buyButton != null) buyButton.removeCallbacks(pendingResetTask);
            pendingResetTask = null;
        }
        if (addressDialog != null && addressDialog.isShowing()) {
            View root = addressDialog.findViewById(android.R.id.content);
            applyClickableState(root, false);
        }
        if (buyButton != null) {
            buyButton.setText("立即支付");
            buyButton.setClickable(true);
        }
    }

    public final String readInfoCache(String productId) {
        // Returns null for a null or empty id, a missing "info_<id>.html" file or a read error.
        // Otherwise the whole file is returned as UTF-8 text.
        if (productId == null || productId.isEmpty()) return null;
        try {
            File f = new File(getCacheDir(), "info_" + productId + ".html");
            if (f.exists()) {
                byte[] buf = new byte[(int) f.length()];
                FileInputStream fis = new FileInputStream(f);
                fis.read(buf); fis.close();
                Log.d(TAG, "info缓存命中: " + f.length() + "字节");
                return new String(buf, "UTF-8");
            }
        } catch (Exception e) {
            Log.w(TAG, "读取info缓存失败: " + e.getMessage());
        }
        return null;
    }

    public final void showFullImage(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) return;
        // The image fills a full-screen dialog, and a tap dismisses it through
        // DialogDismissListener3 code 5.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LongPressView iv = new LongPressView(this);
        iv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setOnClickListener(new DialogDismissListener3(dialog, 5));
        Glide.with(this).load(imageUrl).placeholder(R.drawable.placeholder_bg).into(iv);
        dialog.setContentView(iv);
        dialog.show();
    }

    // 按规格值名称选中（同组单选），刷新主页面规格区与价格
    public final void selectStyle(String valueName) {
        // Only groups that contain the value name are changed, and within each of them exactly
        // that value becomes selected. For example, Color{Red, Blue} with "Blue" leaves Red false
        // and Blue true. Groups without the name keep their selection.
        if (product == null || !product.hasSpecs() || valueName == null) return;
        for (SpecGroup group : product.getSpecs()) {
            boolean inGroup = false;
            for (SpecGroup.SpecValue value : group.getValues()) {
                if (valueName.equals(value.getName())) inGroup = true;
            }
            if (!inGroup) continue;
            for (SpecGroup.SpecValue value : group.getValues()) {
                value.setSelected(valueName.equals(value.getName()));
            }
        }
        renderSpecsOnLight(specLayout);
        priceView.setText("¥" + product.getCurrentPrice());
    }

    // 已收藏的商品：收藏按钮显示为选中态
    public final void updateCollectIcon(View icon) {
        if (icon != null) icon.setSelected(true);
    }

    public final void updateCartBadge() {
        View badge = findViewById(R.id.cart_badge);
        if (badge == null) return;
        // Counts a copy of the cart list. Above 99 the badge shows "99+", so 120 items shows
        // "99+", and an empty cart hides it.
        int count = new ArrayList<>(cartService.cartItems).size();
        if (count > 0) {
            ((TextView) badge).setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Writes white group titles and wraps values into rows of at most four, so 6 values give rows
     * of 4 and 2. Each value's listener gets its group, the value, this container and code 1.
     */
    public final void renderSpecsOnLight(LinearLayout container) {
        if (container == null || product == null || !product.hasSpecs()) return;
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        for (int i = 0; i < product.getSpecs().size(); i++) {
            SpecGroup group = product.getSpecs().get(i);
            TextView nameTv = new TextView(this);
            nameTv.setText(group.getName());
            nameTv.setTextColor(0xFFFFFFFF);
            nameTv.setTextSize(15);
            nameTv.setPadding(0, i > 0 ? 12 : 0, 0, 8);
            container.addView(nameTv);

            LinearLayout valuesLayout = new LinearLayout(this);
            valuesLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout currentRow  = null;
            int currentRowItemCount  = 0;
            final int MAX_ITEMS_PER_ROW = 4;

            for (SpecGroup.SpecValue value : group.getValues()) {
                if (currentRow == null || currentRowItemCount >= MAX_ITEMS_PER_ROW) {
                    currentRow = new LinearLayout(this);
                    currentRow.setOrientation(LinearLayout.HORIZONTAL);
                    valuesLayout.addView(currentRow);
                    currentRowItemCount = 0;
                }
                TextView valTv = (TextView) LayoutInflater.from(this)
                        .inflate(R.layout.item_specification, currentRow, false);
                valTv.setText(value.getName());
                if (value.isSelected()) {
                    valTv.setBackgroundResource(R.drawable.bg_spec_selected);
                    valTv.setTextColor(getColor(R.color.colorPrimaryDark));
                } else {
                    valTv.setBackgroundResource(R.drawable.bg_spec_unselected);
                    valTv.setTextColor(getColor(R.color.colorSpecText));
                }
                valTv.setOnClickListener(new SpecValueClickListener(
                        this, group, value, container, 1));
                currentRow.addView(valTv);
                currentRowItemCount++;
            }
            container.addView(valuesLayout);
        }
    }

    /**
     * Same row layout as renderSpecsOnLight, but with bold dark titles and listener code 0, for a
     * light background.
     */
    public final void renderSpecsOnDark(LinearLayout container) {
        if (container == null || product == null || !product.hasSpecs()) return;
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        for (int i = 0; i < product.getSpecs().size(); i++) {
            SpecGroup group = product.getSpecs().get(i);
            TextView nameTv = new TextView(this);
            nameTv.setText(group.getName());
            nameTv.setTextColor(0xFF333333);
            nameTv.setTextSize(15);
            nameTv.setTypeface(null, android.graphics.Typeface.BOLD);
            nameTv.setPadding(0, i > 0 ? 12 : 0, 0, 8);
            container.addView(nameTv);

            LinearLayout valuesLayout = new LinearLayout(this);
            valuesLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout currentRow  = null;
            int currentRowItemCount  = 0;
            final int MAX_ITEMS_PER_ROW = 4;

            for (SpecGroup.SpecValue value : group.getValues()) {
                if (currentRow == null || currentRowItemCount >= MAX_ITEMS_PER_ROW) {
                    currentRow = new LinearLayout(this);
                    currentRow.setOrientation(LinearLayout.HORIZONTAL);
                    valuesLayout.addView(currentRow);
                    currentRowItemCount = 0;
                }
                TextView valTv = (TextView) LayoutInflater.from(this)
                        .inflate(R.layout.item_specification, currentRow, false);
                valTv.setText(value.getName());
                if (value.isSelected()) {
                    valTv.setBackgroundResource(R.drawable.bg_spec_selected);
                    valTv.setTextColor(getColor(R.color.colorPrimaryDark));
                } else {
                    valTv.setBackground(
                            getResources().getDrawable(R.drawable.bg_spec_unselected));
                    valTv.setTextColor(getColor(R.color.colorSpecText));
                }
                valTv.setOnClickListener(new SpecValueClickListener(
                        this, group, value, container, 0));
                currentRow.addView(valTv);
                currentRowItemCount++;
            }
            container.addView(valuesLayout);
        }
    }

    // 详情接口返回后按 product 重新填充标题、价格、规格、轮播与描述
    public final void refreshViews() {
        // product must be non-null. Without carousel items the fallback path runs instead, and
        // that path also updates the description, so each branch updates it exactly once.
        titleView.setText(product.getName());
        priceView.setText("¥" + product.getCurrentPrice());
        renderSpecsOnLight(specLayout);
        ArrayList<CarouselMediaItem> items = product.getCarouselItems();
        if (items == null || items.isEmpty()) {
            applyFallbackImages();
            return;
        }
        carouselItems.clear();
        carouselItems.addAll(items);
        refreshCarousel();
        updateDescription();
    }

    // 进入页面时读到的详情缓存；刷新失败时据此显示
    public String cachedDetail;

    public final void hideLoading() {
        View loading = findViewById(R.id.product_loading);
        if (loading != null) loading.setVisibility(View.GONE);
    }

    public final void showDetail() {
        updateDescription();
    }

    public final void updateDescription() {
        // The info cache file is read from disk again on every call and wins over
        // product.getDesc(). With neither present, "暂无描述" is shown. The load is posted onto the
        // WebView through ProductDetailHtmlRunnable code 1.
        String cached = readInfoCache(product != null ? product.getId() : null);
        String content = (cached != null && !cached.isEmpty()) ? cached
                : (product != null ? product.getDesc() : null);
        final String htmlContent = (content != null && !content.isEmpty())
                ? buildDetailHtml(content) : buildDetailHtml("暂无描述");
        descriptionWebView.post(new ProductDetailHtmlRunnable(this, htmlContent, 1));
    }

    // ======================== 轮播兜底 ========================

    public final void applyFallbackImages() {
        // The main image is added only when the list is empty, so carousel items already loaded
        // from the cache are kept. The carousel is rebuilt even if the list stays empty.
        if (carouselItems.isEmpty()) {
            String img = product.getImageUrl();
            if (img != null && !img.isEmpty())
                carouselItems.add(new CarouselMediaItem(CarouselMediaItem.Type.IMAGE, img));
        }
        Log.d(TAG, "applyFallback carouselMediaItems.size=" + carouselItems.size());
        refreshCarousel();
        updateDescription();
    }

}
