/*
 * Runs the screen for finding new friends: it shows a list of matched users, a keyword search, a
 * gender filter and a start button that opens a loading dialog and asks the server for matches.
 * The filter gender, the signed-in user's id and profile fields come from the app's shared
 * preferences. Every outgoing request first increments requestId, and the callback gets that
 * value, so a reply carries the id it was sent with. searchingForMatch, noticePending and
 * matchStartTime are shared between startMatching, loadMatches and showDelayedNotice to time the
 * "no match" notice, and onDestroy resets them.
 */
package com.pelverex.ai;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelverex.ai.model.RobotMatch;
import com.pelverex.ai.service.CallbackTask;
import com.pelverex.ai.service.ItpnApi;
import com.pelverex.ai.service.ProfileSync;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.ResponseHandler;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.view.MatchRadarView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import handlers.ProactiveMatchCallback;
import okhttp3.MediaType;
import com.google.android.exoplayer2.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance owns all views, dialogs and request state for the screen; every method reads or
 * writes the public fields below rather than passing state as arguments.
 */
public class MatchesActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 0;

    public static final int INITIAL_VALUE = 0;

    public View radarContainer;
    public MatchRadarView radarView;
    public View videoContainer;
    public PlayerView playerView;
    public ExoPlayer matchPlayer;

    public View matchSearchHintView;
    public View sb;
    public View bottomBar;
    public TextView matchHintText;
    public EditText matchSearchInput;
    public TextView matchSearchButton;
    public RecyclerView matchList;
    public MultiTypeAdapter matchAdapter;
    /**
     * The same list is handed to matchAdapter in onCreate; loadMatches clears it in place instead
     * of replacing it, so the adapter keeps its reference to this list.
     */
    public final ArrayList matchedUsers = new ArrayList<>();
    public TextView profileSummary;
    public TextView filterSummary;
    public boolean matchingEnabled = false;
    public View matchFilterPanel;
    public TextView matchQuota;
    public TextView startMatchButton;

    // Empty when no gender filter has been chosen.
    public String filterGender = "";
    public boolean autoMatchMode = false;
    public boolean busy = false;
    /**
     * Posts the delayed notice; startMatching and onDestroy clear everything queued on it with
     * removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public AlertDialog matchLoadingDialog;
    public View matchLoadingDotLeft;
    public View matchLoadingDotRight;
    /**
     * Set by startMatching and read by loadMatches to decide whether an empty result should
     * produce a notice; it also blocks a second start while it is true.
     */
    public boolean searchingForMatch;
    /**
     * Makes showDelayedNotice run at most once per matching run; startMatching resets it before a
     * new run.
     */
    public boolean noticePending;
    /**
     * elapsedRealtime() at the moment matching started, so the notice delay is not affected by
     * wall-clock changes.
     */
    public long matchStartTime;
    public boolean searchActive = false;
    public boolean autoMatchingHint = false;
    /**
     * Increments on every search, match load and search exit. exitSearch bumps it without sending
     * anything, so an id captured by an earlier callback no longer equals the current value.
     */
    public int requestId = 0;
    public final MatchesTask refreshCb = new MatchesTask(this, 0);

    /** Drops empty entries and tags listed in MatchInterviewPrompts.tagNames. */
    public static ArrayList<String> filterAllowedNames(List<String> in) {
        ArrayList<String> out = new ArrayList<>();
        for (String s : in) {
            if (s != null && !s.isEmpty()
                    && !com.pelverex.ai.util.MatchInterviewPrompts.tagNames.contains(s)) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Can be called any number of times. Each dot's animation is cleared before its reference is
     * dropped, and the dialog is dismissed and nulled, so a later startMatching builds fresh
     * views.
     */
    public final void dismissMatchingDialog() {
        if (matchLoadingDotLeft != null) { matchLoadingDotLeft.clearAnimation(); matchLoadingDotLeft = null; }
        if (matchLoadingDotRight != null) { matchLoadingDotRight.clearAnimation(); matchLoadingDotRight = null; }
        if (matchLoadingDialog != null) {
            matchLoadingDialog.dismiss();
            matchLoadingDialog = null;
        }
    }

    // ── search ────────────────────────────────────────────────────────

    public final void searchUsers(String query) {
        // A null or blank query is treated as a request to leave search mode rather than as a
        // search.
        String trimmed = query == null ? "" : query.trim();
        if (trimmed.isEmpty()) {
            exitSearch();
            return;
        }
        // Search mode takes over the screen: auto matching is switched off and the filter panel
        // and start button are hidden until exitSearch restores them.
        searchActive = true;
        autoMatchingHint = false;
        autoMatchMode = false;
        if (matchFilterPanel != null) matchFilterPanel.setVisibility(View.GONE);
        if (startMatchButton != null) startMatchButton.setVisibility(View.GONE);
        updateMatchHintText();
        // Captures the new request id before the request goes out, so the SearchCallback holds the
        // id for this exact search.
        final int id = ++requestId;
        hideEmptyViewIfShowing();
        MatchCallback cb = new MatchCallback(this, id, 0);
        MediaType jsonMediaType = RobotApi.JSON_MEDIA_TYPE;
        String keyword = trimmed.trim();
        if (TextUtils.isEmpty(keyword)) {
            RobotApi.postSuccess(cb, new ArrayList<>());
        } else {
            // The stored token is sent as exclude, and both it and the keyword are URL-segment
            // encoded before being placed in the query string.
            RobotApi.sendRequest("https://api.example:5001/api/v1/yueyue/users/search?exclude="
                    + RobotApi.encodeUrlSegment(RelayHttp.getStoredToken(this)) + "&q="
                    + RobotApi.encodeUrlSegment(keyword), "GET", null, new ResponseHandler(cb, 8));
        }
    }

    public final void exitSearch() {
        // Does nothing unless a search is active, so clearing an already empty box does not
        // trigger an extra loadMatches.
        if (!searchActive) return;
        searchActive = false;
        // Bumping the id without sending a request means any search reply still in flight carries
        // an id that no longer equals requestId.
        requestId++;
        matchSearchButton.setVisibility(View.GONE);
        if (matchFilterPanel != null) matchFilterPanel.setVisibility(View.VISIBLE);
        if (startMatchButton != null) startMatchButton.setVisibility(View.VISIBLE);
        updateMatchHintText();
        // Reloads the normal match list that search mode replaced.
        loadMatches();
    }

    /** Shows the notice no earlier than one second after matching started. */
    public final void showDelayedNotice(String title, String message) {
        // A second call while one notice is already queued is ignored.
        if (noticePending) return;
        noticePending = true;
        long elapsed = SystemClock.elapsedRealtime() - matchStartTime;
        // Tops the wait up to one second after matchStartTime: after 300 ms it waits 700 ms, and
        // after 1500 ms the max clamps it to 0, so it posts at once.
        long remaining = Math.max(0L, 1000L - elapsed);
        mainHandler.postDelayed(new DispatchRunnable(7, this, title, message), remaining);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matches);

        findViewById(R.id.real_back).setOnClickListener(new MatchesClickListener(this, 0));
        startMatchButton = findViewById(R.id.row_start_match);
        startMatchButton.setOnClickListener(new MatchesClickListener(this, 1));

        radarContainer = findViewById(R.id.radar_container);
        radarView = findViewById(R.id.radar_view);
        videoContainer = findViewById(R.id.video_container);
        playerView = findViewById(R.id.video_player_view);
        // The radar view gets a layout listener so its handling can run once its size is known.
        radarView.addOnLayoutChangeListener(new MatchRadarLayoutListener(this));
        matchSearchHintView = findViewById(R.id.match_search_hint_view);
        sb = findViewById(R.id.real_status_bar_bg);
        com.pelverex.ai.util.AppUtils.styleProgressView(sb);
        bottomBar = findViewById(R.id.real_bottom_bar);
        TextView tvCenter = findViewById(R.id.real_title_text);
        ((TextView) findViewById(R.id.real_send_text)).setOnClickListener(new MatchesClickListener(this, 2));
        matchHintText = findViewById(R.id.match_hint_text);
        matchSearchInput = findViewById(R.id.match_search_input);
        matchSearchButton = findViewById(R.id.match_search_button);
        matchSearchButton.setOnClickListener(new MatchesClickListener(this, 3));
        matchSearchInput.addTextChangedListener(new ActivityTextWatcher(this, 1));
        matchList = findViewById(R.id.match_message_list);
        // The value 1 is LinearLayoutManager's vertical orientation.
        matchList.setLayoutManager(new LinearLayoutManager(this));
        matchAdapter = new MultiTypeAdapter(this, matchedUsers, 2);
        matchList.setAdapter(matchAdapter);
        profileSummary = findViewById(R.id.match_profile_summary);
        filterSummary = findViewById(R.id.match_filter_summary);
        matchFilterPanel = findViewById(R.id.match_filter_panel);
        matchQuota = findViewById(R.id.match_quota);
        View headerStatus = findViewById(R.id.match_header_status);
        if (headerStatus != null) headerStatus.setVisibility(View.GONE);
        // The filter panel starts hidden here.
        if (matchFilterPanel != null) matchFilterPanel.setVisibility(View.GONE);
        View profileRow = findViewById(R.id.match_profile_row);
        if (profileRow != null) {
            profileRow.setOnClickListener(new MatchesClickListener(this, 4));
        }

        String prefsName = AppConstants.prefsName;
        // Any stored value other than 男 or 女, including a missing key, leaves filterGender empty,
        // which means no gender is chosen; startMatching then asks for one.
        String g = getSharedPreferences(prefsName, MODE_PRIVATE).getString(AppConstants.matchFilterGenderKey, "");
        filterGender = ("男".equals(g) || "女".equals(g)) ? g : "";

        // Both labels are drawn from local state before any network reply, so the screen has text
        // straight away.
        updateFilterLabel();
        updateProfileSummary();

        ProfileRefreshTask profileListener = new ProfileRefreshTask(this);
        MediaType jsonMediaType = ProfileSync.JSON_MEDIA_TYPE;
        // Fetches the user's profile from the server; the reply goes to ViewSwitchListener through
        // ActionHandler.
        RobotApi.getUserProfile(this, new ActionHandler(this, false, profileListener, 9));

        SharedPreferences bootPrefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        // The profile clear and robot fetch below run only while this flag is unset, and only when
        // a bound id exists: the user id, or the phone number if the id is empty.
        boolean alreadyRefreshed = bootPrefs.getBoolean(AppConstants.profileRefreshDoneKey, false);
        if (!alreadyRefreshed) {
            String boundId = bootPrefs.getString(AppConstants.userIdKey, "");
            if (TextUtils.isEmpty(boundId)) boundId = bootPrefs.getString(AppConstants.userPhoneKey, "");
            if (!TextUtils.isEmpty(boundId)) {
                MatchesTask clearTask = new MatchesTask(this, 2);
                // Clears the stored profile before requesting the robot, so the reply handled by
                // the clearTask callback repopulates it.
                ProfileSync.clearProfile(this);
                RobotApi.getRobot(this, new ActionHandler(this, false, clearTask, 10));
            }
        }

        boolean hasSeenFilterGuide = getSharedPreferences(prefsName, MODE_PRIVATE)
                .getBoolean(AppConstants.friendsProfileFilterGuideKey, false);
        // The filter guide is shown only if it has not been seen and the activity is still alive.
        if (!hasSeenFilterGuide && !isFinishing() && !isDestroyed()) {
            View anchor = startMatchButton != null ? startMatchButton : profileSummary;
            if (anchor != null) {
                // Posting to the anchor view delays the guide until that view is attached and laid
                // out. The start button is preferred, with the profile summary as a fallback
                // anchor.
                anchor.post(new MatchesTask(this, 3));
            }
        }

        // On first entry matchingEnabled is false, so this call only clears the list and hides the
        // hint, with no request.
        loadMatches();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Quota and profile text are refreshed on every return to the screen, since either may
        // have changed elsewhere.
        refreshQuota();
        updateProfileSummary();
    }

    // ── gender filter dialog ──────────────────────────────────────────

    public final void showGenderDialog(final Runnable onDone) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.match_filter_dialog, null);
        RadioGroup group = dialogView.findViewById(R.id.match_filter_gender_group);

        // Preselects the radio button that matches the current filter, and "all" when no gender is
        // chosen.
        if ("男".equals(filterGender)) group.check(R.id.rb_gender_male);
        else if ("女".equals(filterGender)) group.check(R.id.rb_gender_female);
        else group.check(R.id.match_filter_gender_all);

        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        View cancel = dialogView.findViewById(R.id.match_filter_cancel);
        View confirm = dialogView.findViewById(R.id.match_filter_confirm);
        // Cancel only dismisses the dialog. Confirm gets the group and onDone, so the chosen
        // gender is read from the group when it is tapped.
        cancel.setOnClickListener(new DialogDismissListener2(dialog, 3));
        confirm.setOnClickListener(new ActionClickListener2(this, dialog, group, onDone, 1));

        dialog.setCancelable(true);
        dialog.show();
        if (dialog.getWindow() != null) {
            // A transparent background lets the layout's own shape show; the window is then sized
            // to 85% of the screen width, for example 918 px on a 1080 px screen.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            DisplayMetrics dm = getResources().getDisplayMetrics();
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // ── matching ──────────────────────────────────────────────────────

    /** Loads the match list for the current gender filter once matching has been started. */
    public final void loadMatches() {
        // Every call claims a new id, including the one that only clears the list, so any older
        // reply carries an outdated id.
        final int id = ++requestId;
        // Matches are requested only after startMatching has enabled matching and a gender is set;
        // otherwise control falls to the clearing path at the end.
        if (matchingEnabled && !TextUtils.isEmpty(filterGender)) {
            boolean noGender = TextUtils.isEmpty(filterGender);
            // Inside this branch a gender is always set, so autoMatchingHint and fetchUserInfo
            // both become true, and the hint text is shown.
            final boolean fetchUserInfo = autoMatchingHint = !noGender;
            updateMatchHintText();
            hideEmptyViewIfShowing();
            androidx.appcompat.widget.MatchListCallback cb = new androidx.appcompat.widget.MatchListCallback(this, id, fetchUserInfo);
            String fallback = "";
            if (!noGender) {
                String gender = filterGender;
                String baseUrl = ItpnApi.QUERY_URL;
                String keyword = gender == null ? "" : gender.trim();
                if (keyword.isEmpty()) {
                    ItpnApi.MAIN_HANDLER.post(new CallbackTask(cb, 0));
                } else {
                    StringBuilder url = new StringBuilder().append(ItpnApi.QUERY_URL).append("&key1=");
                    String encoded = "";
                    try {
                        // If encoding fails, key1 is sent empty rather than aborting the request.
                        encoded = URLEncoder.encode(keyword, "UTF-8");
                    } catch (Exception ignored) {}
                    String requestUrl = url.append(encoded).toString();
                    SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
                    String boundId = prefs.getString(AppConstants.userIdKey, "");
                    if (TextUtils.isEmpty(boundId)) boundId = prefs.getString(AppConstants.userPhoneKey, "");
                    // The user id is the bound user id, or the phone number when that is empty,
                    // trimmed before it is handed to the background query.
                    String userId = boundId != null ? boundId.trim() : fallback;
                    Log.d("ItpnApi", "查询平台资料: " + requestUrl);
                    // The platform query runs on its own thread and reports back through cb.
                    new Thread(new MultiTaskRunnable(requestUrl, cb, userId, keyword, 21), "ItpnApi").start();
                }
            } else {
                MediaType jsonMediaType = RobotApi.JSON_MEDIA_TYPE;
                StringBuilder url = new StringBuilder("https://api.example:5001/api/v1/yueyue/robots/"
                        + RobotApi.encodeUrlSegment(RelayHttp.getStoredToken(this)) + "/matches");
                ArrayList<String> params = new ArrayList<>();
                if (!TextUtils.isEmpty("")) {
                    params.add("gender=" + RobotApi.encodeUrlSegment(""));
                }
                if (!TextUtils.isEmpty("")) {
                    params.add("city=" + RobotApi.encodeUrlSegment(""));
                }
                if (!TextUtils.isEmpty("")) {
                    params.add("identity=" + RobotApi.encodeUrlSegment(""));
                }
                if (!params.isEmpty()) {
                    url.append('?');
                    url.append(TextUtils.join("&", params));
                }
                RobotApi.sendRequest(url.toString(), "GET", null, new ResponseHandler(cb, 7));
            }
            return;
        }

        // This path resets auto-matching and empties the list in place, then tells the adapter to
        // refresh.
        autoMatchingHint = false;
        autoMatchMode = false;
        matchedUsers.clear();
        if (matchAdapter != null) matchAdapter.notifyDataSetChanged();
        updateMatchHintText();
        hideEmptyViewIfShowing();
        // An empty result during an active matching run shows the "no new friends" notice, at
        // least one second after the run began.
        if (searchingForMatch) {
            showDelayedNotice("没有匹配到新朋友", "没有找到符合条件的新朋友，换个筛选条件再试试。");
        }
    }

    public final void refreshQuota() {
        // Without a quota view there is nothing to update, so no request is made.
        if (matchQuota == null) return;
        DeviceEventDispatcher cb = new DeviceEventDispatcher(this, 11);
        MediaType jsonMediaType = RobotApi.JSON_MEDIA_TYPE;
        // Asks for this robot's quota; the reply goes to MatchQuotaCallback.
        com.pelverex.ai.service.RobotApi.sendRequest("https://api.example:5001/api/v1/yueyue/robots/" + com.pelverex.ai.service.RobotApi.encodeUrlSegment(com.pelverex.ai.service.RelayHttp.getStoredToken(this)) + "/quota", "GET", null,
                new ResponseHandler(cb, 0));
    }

    public final void requestProactiveMatch(String targetId, RobotMatch match, boolean isMatch) {
        // The toast shows before the request is sent, so the user gets feedback while the POST is
        // pending.
        Toast.makeText(this, "正在为你匹配…", Toast.LENGTH_SHORT).show();
        ProactiveMatchCallback cb = new ProactiveMatchCallback(this, isMatch, match, targetId);
        MediaType jsonMediaType = RobotApi.JSON_MEDIA_TYPE;
        String body = "{}";
        try {
            JSONObject object = new JSONObject();
            // A null target is sent as an empty string; if building the JSON fails, the body stays
            // "{}".
            object.put("target_external_user_id", targetId == null ? "" : targetId);
            body = object.toString();
        } catch (Exception ignored) {}
        // Unlike the GET calls on this screen, this POST is sent through sendAuthorizedRequest
        // with RelayHttp's request headers.
        RobotApi.sendAuthorizedRequest("https://api.example:5001/api/v1/yueyue/robots/"
                + RobotApi.encodeUrlSegment(RelayHttp.getStoredToken(this)) + "/proactive", "POST", body,
                RelayHttp.getRequestHeaders(), new ResponseHandler(cb, 1));
    }

    public final void updateFilterLabel() {
        if (filterSummary == null) return;
        // With no gender chosen the label reads 未选择, for example "筛选：未选择（城市/爱好后面开放）".
        String genderLabel = TextUtils.isEmpty(filterGender) ? "未选择" : filterGender;
        filterSummary.setText("筛选：" + genderLabel
                + "（城市/爱好后面开放）");
    }

    public final void updateMatchHintText() {
        if (matchHintText == null) return;
        // The hint appears only when both flags are true: searchUsers clears autoMatchingHint and
        // loadMatches sets it, so entering search hides it.
        if (autoMatchingHint && matchingEnabled) {
            matchHintText.setVisibility(View.VISIBLE);
            matchHintText.setText("AI 会按顺序自动和筛出来的人聊；点「查看」进入/接管。改条件后再点「开始结交」。");
        } else {
            matchHintText.setText("");
            matchHintText.setVisibility(View.GONE);
        }
        // The start button text is reset on every call, whichever branch ran.
        if (startMatchButton != null) startMatchButton.setText("开始结交");
    }

    public final void updateProfileSummary() {
        if (profileSummary == null) return;
        SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        String tagsJson = prefs.getString(AppConstants.userTagsKey, "");
        java.util.ArrayList<String> tags = new java.util.ArrayList<>();
        try {
            // A missing or malformed tag list throws inside the try and leaves tags empty, so the
            // summary is built from the plain fields alone.
            JSONArray a = new JSONArray(tagsJson == null ? "" : tagsJson);
            for (int i = 0; i < a.length(); i++) {
                String t = a.optString(i, "");
                if (!TextUtils.isEmpty(t)) tags.add(t);
            }
        } catch (Exception ignored) {}

        String gender = prefs.getString(AppConstants.userGenderKey, "");
        String city = prefs.getString(AppConstants.userCityKey, "");
        String identity = prefs.getString(AppConstants.userIdentityKey, "");

        String genderLabel = gender;
        String identityLabel = identity;
        // When no gender is stored, the first of 兄弟 or 姐妹 found in the tag order decides it,
        // giving 男 or 女.
        if (TextUtils.isEmpty(genderLabel)) {
            for (String t : tags) {
                if ("兄弟".equals(t)) { genderLabel = "男"; break; }
                if ("姐妹".equals(t)) { genderLabel = "女"; break; }
            }
        }
        // When no identity is stored, the first of 学生, 打工 or 创业 found in the tag order is mapped
        // to 学生, 上班族 or 创业者.
        if (TextUtils.isEmpty(identityLabel)) {
            for (String t : tags) {
                if ("学生".equals(t)) { identityLabel = "学生"; break; }
                if ("打工".equals(t)) { identityLabel = "上班族"; break; }
                if ("创业".equals(t)) { identityLabel = "创业者"; break; }
            }
        }

        ArrayList<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(genderLabel)) parts.add(genderLabel);
        if (!TextUtils.isEmpty(city)) parts.add(city);
        if (!TextUtils.isEmpty(identityLabel)) parts.add(identityLabel);
        // At most two interests are shown, joined by "/". For example, gender 男, city 上海, identity
        // 学生 and allowed tags 篮球 and 音乐 give "我的资料：男 · 上海 · 学生 · 篮球/音乐".
        java.util.List<String> visibleInterests = filterAllowedNames(tags);
        if (!visibleInterests.isEmpty()) {
            parts.add(TextUtils.join("/",
                    visibleInterests.subList(0, Math.min(2, visibleInterests.size()))));
        }

        // If every part is empty, a prompt to fill in gender, city and identity is shown instead.
        profileSummary.setText(parts.isEmpty()
                ? "填一下性别、城市、身份，AI 好介绍你"
                : "我的资料：" + TextUtils.join(" · ", parts));
    }

    @Override public final void onPause() {
        super.onPause();
        if (matchPlayer != null) {
            // Playback does not continue while the screen is paused.
            matchPlayer.setPlayWhenReady(false);
        }
    }

    @Override public final void onDestroy() {
        // Drops any queued delayed notice so it cannot run against a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        dismissMatchingDialog();
        searchingForMatch = false;
        // The player is detached from its view before it is released, and the field is nulled so
        // onPause skips it later.
        if (playerView != null) { playerView.setPlayer(null); }
        if (matchPlayer != null) { matchPlayer.release(); matchPlayer = null; }
        super.onDestroy();
    }

    public final void startMatching() {
        // Matching needs a gender. Without one, the filter dialog opens and gets a MatchesTask as
        // its onDone.
        if (TextUtils.isEmpty(filterGender)) {
            Toast.makeText(this, "先在筛选条件里选一个性别", Toast.LENGTH_SHORT).show();
            showGenderDialog(new MatchesTask(this, 4));
            return;
        }
        // busy and searchingForMatch block a second start while a run is in progress.
        if (!busy && !searchingForMatch) {
            matchingEnabled = true;
            autoMatchMode = true;
            dismissMatchingDialog();
            // Clears anything queued from a previous run and resets noticePending, so this run can
            // schedule its own notice.
            mainHandler.removeCallbacksAndMessages(null);
            noticePending = false;
            searchingForMatch = true;
            // Start time read by showDelayedNotice to enforce its one-second minimum.
            matchStartTime = SystemClock.elapsedRealtime();
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_match_loading, null);
            matchLoadingDotLeft = dialogView.findViewById(R.id.match_loading_dot_left);
            matchLoadingDotRight = dialogView.findViewById(R.id.match_loading_dot_right);
            // When system animations are turned off, the dots are hidden instead of being
            // animated.
            if (ValueAnimator.areAnimatorsEnabled()) {
                matchLoadingDotLeft.startAnimation(AnimationUtils.loadAnimation(this, R.anim.match_greeting_dot_left));
                matchLoadingDotRight.startAnimation(AnimationUtils.loadAnimation(this, R.anim.match_greeting_dot_right));
            } else {
                matchLoadingDotLeft.setVisibility(View.GONE);
                matchLoadingDotRight.setVisibility(View.GONE);
            }
            matchLoadingDialog = new AlertDialog.Builder(this).setView(dialogView).setCancelable(true).create();
            // Back cancels the dialog and MatchingCancelListener handles it, but a tap outside
            // does not.
            matchLoadingDialog.setCanceledOnTouchOutside(false);
            matchLoadingDialog.setOnCancelListener(new MatchesCancelListener(this));
            matchLoadingDialog.show();
            if (matchLoadingDialog.getWindow() != null) {
                matchLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                DisplayMetrics dm = getResources().getDisplayMetrics();
                matchLoadingDialog.getWindow().setLayout((int) (dm.widthPixels * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (matchList != null) matchList.scrollToPosition(0);
            // With matchingEnabled now true and a gender set, this sends the match request.
            loadMatches();
        }
    }

    public final void hideEmptyViewIfShowing() {
        // Returns early when there is no hint view, leaving matchList untouched; otherwise both
        // views are hidden together.
        if (matchSearchHintView == null) return;
        matchSearchHintView.setVisibility(View.GONE);
        matchList.setVisibility(View.GONE);
    }

}
