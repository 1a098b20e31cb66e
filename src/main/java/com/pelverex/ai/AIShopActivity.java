/*
 * Shop screen that shows products in two vertical lists under an auto-rotating banner. onCreate
 * binds the views, sizes the columns and the banner from the screen, and enqueues two OkHttp GET
 * requests: one for the banner, and one for the products through loadProducts. Each request is
 * answered by a ShopResponseCallback that is given this activity. updateState switches between the
 * loading, content, empty and failed panels. The banner auto-advance is a PeriodicTaskRunnable
 * posted on a main-thread Handler, started in onStart and removed in onStop, and App's current
 * activity is set on create and resume and cleared on pause.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.ChatMessageAdapter;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.view.RegionProductAdapter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * AI商店页面 — 商品双栏列表
 */
public class AIShopActivity extends AppCompatActivity {
    private static final String TAG = "AIShopActivity";
    /**
     * Format pattern with two %d slots; loadProducts fills both with SHOP_ITJID.
     */
    private static final String SHOP_BASE_URL = "http://www.shop.example/jy/go/we.aspx?ituid=116&itjid=%d&itcid=%d";
    private static final int SHOP_ITJID = 5035;
    public static final int defaultValue = 0;

    public android.view.View placeholderView;
    public android.view.View contentView;
    public android.view.View retryView;
    public android.view.View emptyStateView;
    public TextView messageText;
    /**
     * Text the layout gave messageText, captured in onCreate so that updateState can restore it
     * after a failure.
     */
    public String defaultMessage = "";
    public android.view.View progressView;

    public RecyclerView topRecyclerView;
    public RecyclerView bottomRecyclerView;
    public RegionProductAdapter topAdapter;
    /**
     * Both lists are created here once and passed to their adapters in onCreate.
     */
    public final ArrayList topItems = new ArrayList<>();
    public RegionProductAdapter bottomAdapter;
    public final ArrayList bottomItems = new ArrayList<>();

    public OkHttpClient httpClient;
    /**
     * View states accepted by updateState.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_CONTENT = 1;
    private static final int STATE_EMPTY = 2;
    private static final int STATE_FAILED = 3;
    public ArrayList productList;

    // Banner方面
    public ViewPager2 bannerPager;
    public LinearLayout indicatorLayout;
    /**
     * With one entry or none, startBannerRotation does nothing.
     */
    public final ArrayList bannerItems = new ArrayList<>();
    public Handler handler;
    /**
     * The one pending auto-advance task, kept so it can be removed before a new one is posted and
     * again in onStop.
     */
    public PeriodicTaskRunnable bannerRunnable;

    private static final int SHOP_BANNER_ITJID = 11600;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_shop);
        App.getInstance().setCurrentActivity(this);

        getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);

        // One client serves both requests, with 10-second connect and read timeouts.
        httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
        productList = new ArrayList<>();

        placeholderView = findViewById(R.id.placeholder_view);
        contentView = findViewById(R.id.content_view);
        retryView = findViewById(R.id.retry_view);
        emptyStateView = findViewById(R.id.empty_state_view);
        messageText = findViewById(R.id.message_text);
        // A null text becomes an empty string, so updateState never sets null on a failure.
        defaultMessage = messageText.getText() == null ? "" : messageText.getText().toString();
        emptyStateView.setOnClickListener(new NavigationClickListener(this, 0));

        topRecyclerView = findViewById(R.id.top_recycler_view);
        bottomRecyclerView = findViewById(R.id.bottom_recycler_view);
        progressView = findViewById(R.id.loading_progress);

        // Computed here, before the lists are laid out, so getWidth() is still 0 and
        // computeColumnWidth uses its screen-based estimate; both adapters get the same width.
        int itemWidth = computeColumnWidth();
        topAdapter = new RegionProductAdapter(itemWidth, topItems);
        bottomAdapter = new RegionProductAdapter(itemWidth, bottomItems);
        // One listener instance serves both adapters.
        InstructionItemClickListener productClickListener = new InstructionItemClickListener(this);
        topAdapter.listener = productClickListener;
        bottomAdapter.listener = productClickListener;

        RecyclerView[] recyclerViews = {topRecyclerView, bottomRecyclerView};
        // Both lists get vertical linear layouts and skip nested scrolling, and they have no item
        // animator, so updates appear without animation.
        for (int i = 0; i < recyclerViews.length; i++) {
            RecyclerView recyclerView = recyclerViews[i];
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setItemAnimator(null);
        }
        topRecyclerView.setAdapter(topAdapter);
        bottomRecyclerView.setAdapter(bottomAdapter);

        // 初始化banner
        View bannerContainer = findViewById(R.id.bannerContainer);
        if (bannerContainer != null) {
            // banner容器高度为屏幕宽度的1/2
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();
            // Example: a screen 1080 pixels wide gives a banner container 540 pixels high.
            params.height = screenWidth / 2;
            bannerContainer.setLayoutParams(params);
        }
        bannerPager = (ViewPager2) findViewById(R.id.viewPager2);
        indicatorLayout = findViewById(R.id.indicatorLayout);
        handler = new Handler(Looper.getMainLooper());

        // The banner pager starts with a single local drawable.
        ChatMessageAdapter bannerAdapter = new ChatMessageAdapter(new int[]{R.drawable.banner});
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.registerOnPageChangeCallback(new androidx.viewpager2.widget.DotIndicatorPageCallback(this, 1));

        // 请求Shop Banner接口
        String bannerUrl = "http://www.shop.example/jy/go/we.aspx?ituid=116&itjid=" + SHOP_BANNER_ITJID + "&itcid=" + SHOP_BANNER_ITJID;
        Log.d(TAG, "请求Banner接口: " + bannerUrl);
        // The banner request uses SHOP_BANNER_ITJID in both id slots.
        Request bannerRequest = new Request.Builder().url(bannerUrl).get().build();
        // Asynchronous. The callback receives the activity, with a second argument of 0 here and 1
        // for the product request.
        httpClient.newCall(bannerRequest).enqueue(new ShopResponseCallback(this, 0));

        loadProducts();

        RadioGroup bottomNav = findViewById(R.id.bottom_navigation_group);
        bottomNav.setOnCheckedChangeListener(new NavigationListener(this, 0));
        // The entry is checked after the listener is attached, so a selection change made here
        // reaches NavigationListener.
        bottomNav.check(R.id.shop_entry);

        AppUtils.styleProgressView(contentView);
        AppUtils.applyDialogTheme(this);
    }

    public final void loadProducts() {
        // Locale.ROOT keeps the numbers as ASCII digits whatever the device locale is.
        String url = String.format(Locale.ROOT, SHOP_BASE_URL, SHOP_ITJID, SHOP_ITJID);
        Log.d(TAG, "请求商品列表URL: " + url);
        // The view switches before the request only when no products are held, so a reload with
        // data already shown leaves the panels as they are.
        if (productList.isEmpty()) {
            updateState(STATE_CONTENT);
        }
        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new ShopResponseCallback(this, 1));
    }

    /**
     * Maps one STATE_ constant to panel visibility. The placeholder is hidden only while loading,
     * content shows only for STATE_CONTENT, retry shows for failed or empty, the empty view only
     * for empty, and progress only while loading. Example: STATE_FAILED shows the placeholder and
     * retry, hides the rest and resets the message text.
     */
    public final void updateState(int state) {
        // Returns early if called before onCreate has bound the views.
        if (placeholderView == null) {
            return;
        }
        boolean loading = state == STATE_LOADING;
        boolean failed = state == STATE_FAILED;
        placeholderView.setVisibility(loading ? View.GONE : View.VISIBLE);
        contentView.setVisibility(state == STATE_CONTENT ? View.VISIBLE : View.GONE);
        retryView.setVisibility((failed || state == STATE_EMPTY) ? View.VISIBLE : View.GONE);
        emptyStateView.setVisibility(state == STATE_EMPTY ? View.VISIBLE : View.GONE);
        if (failed) {
            messageText.setText(defaultMessage);
        }
        // progressView may be absent from the layout, so it is null-checked.
        if (progressView != null) {
            progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Width of one product item. It starts from the measured list width once the list is laid out,
     * otherwise from half the screen less two margins, and subtracts padding on both sides.
     */
    public final int computeColumnWidth() {
        int totalSpace;
        int horizontalPadding;
        if (topRecyclerView != null && topRecyclerView.getWidth() > 0) {
            totalSpace = topRecyclerView.getWidth();
            horizontalPadding = Math.round(5 * getResources().getDisplayMetrics().density);
        } else {
            // Example: 1080 px wide at density 3 gives round(9) * 2 = 18, then (1080 - 18) / 2 =
            // 531, padding 15, and 531 - 30 = 501 px.
            totalSpace = (getResources().getDisplayMetrics().widthPixels
                    - Math.round(3 * getResources().getDisplayMetrics().density) * 2) / 2;
            horizontalPadding = Math.round(5 * getResources().getDisplayMetrics().density);
        }
        return totalSpace - horizontalPadding * 2;
    }

    /**
     * Scales a base height, given in 750-wide units, to the given width. The title counts as one
     * or two lines at 12 characters per line.
     */
    public static int calcItemHeight(int width, String title) {
        int titleLen = title == null ? 0 : title.length();
        // A null or empty title still counts as one line, and anything over 24 characters is
        // capped at two.
        int lines = Math.max(1, Math.min(2, (int) Math.ceil(titleLen / 12.0f)));
        int baseHeight = 82 + (lines * 36);
        // Example: width 375 and a 20-character title give 2 lines, a base of 82 + 72 = 154, and
        // 154 * 375 / 750 = 77.
        return Math.round(baseHeight * (float) width / 750.0f);
    }

    /**
     * Posts the first auto-advance 3000 ms from now.
     */
    public final void startBannerRotation() {
        if (bannerItems.size() <= 1) {
            return;
        }
        // Removing the old task first keeps only one rotation chain alive when onStart runs again.
        if (handler != null && bannerRunnable != null) {
            handler.removeCallbacks(bannerRunnable);
        }
        bannerRunnable = new PeriodicTaskRunnable(this, 0);
        handler.postDelayed(bannerRunnable, 3000);
    }

    @Override
    public final void onStart() {
        super.onStart();
        startBannerRotation();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Removing the pending task stops the banner from advancing while the screen is not
        // visible.
        if (handler != null && bannerRunnable != null) {
            handler.removeCallbacks(bannerRunnable);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registers this as App's current activity each time it comes to the front; onPause clears
        // it to null.
        App.getInstance().setCurrentActivity(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        App.getInstance().setCurrentActivity(null);
    }
}
