/*
 * Binds one RecyclerView list whose row kind is fixed per adapter by viewType: 0 shows health test
 * records, 1 shows conversations, and any other value shows match results. onCreateViewHolder
 * inflates the layout and holder class for that viewType. onBindViewHolder then casts both the
 * holder and the item at the position to the matching types, so items must hold only objects of
 * the kind the viewType implies. The health and match branches also cast the owning activity to
 * HealthHistoryActivity or MatchesActivity to read its formatter, database helper, colors and mode
 * flags, so the activity passed in must match viewType as well. Click handling is delegated to
 * listener objects created on each bind.
 */
package com.pelverex.ai;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.f_2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.RobotMatch;

import app.adapter.CircleFitTransformation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 三种列表共用的适配器：viewType 0 为健康记录，1 为会话，其余为匹配结果。
 */
public final class MultiTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set once at construction. getItemCount, onCreateViewHolder and onBindViewHolder all switch
     * on it, so every row in one adapter uses the same layout and item type.
     */
    public final int viewType;
    public final AppCompatActivity activity;
    /**
     * Held by reference rather than copied, so changes made by callers show up on the next bind
     * and must be followed by an adapter notification. Every branch reads entries by position and
     * casts them without checking.
     */
    public ArrayList items;
    /** 消息中心列表的刷新监听（持有 MessageCenterActivity） */
    public Object owner;

    public MultiTypeAdapter(final AppCompatActivity baseActivity2, final ArrayList arrayList, final int n) {
        this.viewType = n;
        this.activity = baseActivity2;
        this.items = arrayList;
    }

    /**
     * Health history form: fixes viewType at 0 and starts with an empty list, so no rows appear
     * until items gets entries.
     */
    public MultiTypeAdapter(final HealthHistoryActivity healthHistoryActivity) {
        this.viewType = 0;
        this.activity = healthHistoryActivity;
        this.items = new ArrayList();
    }

    /**
     * Every branch returns the same size, so the row count does not depend on viewType.
     */
    @Override
    public final int getItemCount() {
        switch (viewType) {
            case 0:
                return this.items.size();
            case 1:
                return this.items.size();
            default:
                return items.size();
        }
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int n) {
        switch (viewType) {
        // Health record row: the test time is formatted with the activity's dateFormat, a null
        // type name becomes empty text, the remark shows only when non-empty, and noteView only
        // marks that AI advice exists.
        case 0:
        final ItemViewHolder2 viewHolder2 = (ItemViewHolder2)viewHolder;
        final HealthTestRecord record = (HealthTestRecord)this.items.get(n);
        final MultiTypeAdapter multiTypeAdapter = viewHolder2.adapter;
        viewHolder2.titleView.setText(((HealthHistoryActivity)multiTypeAdapter.activity).dateFormat.format(new Date(record.getTestTime())));
        viewHolder2.subtitleView.setText((record.getTestTypeName() != null) ? record.getTestTypeName() : "");
        final String remark = record.getRemark();
        if (remark != null && !remark.isEmpty()) {
            viewHolder2.statusView.setText(remark);
            // 0 is View.VISIBLE and 8 is View.GONE. Both states are set explicitly because a
            // recycled holder may still carry the previous row's visibility.
            viewHolder2.statusView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder2.statusView.setVisibility(View.GONE);
        }
        final String penIconBadge = record.getAiAdvice();
        if (penIconBadge != null && !penIconBadge.isEmpty()) {
            viewHolder2.noteView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder2.noteView.setVisibility(View.GONE);
        }
        // 摘要：最多取三项结果，跳过参考范围和温度
        String text = "";
        // resultsJson is parsed as a flat string-to-string map. Malformed JSON or a non-string
        // value throws, and the empty catch leaves text as the empty summary.
        try {
            final HashMap map = (HashMap)new Gson().fromJson(record.getResultsJson(), new TypeToken<HashMap<String, String>>() {}.getType());
            if (map != null) {
                int n2 = 0;

                // HashMap iteration does not follow the JSON order, so which three results appear
                // is decided by hashing rather than by their position in the record.
                for (final Map.Entry entry : (Set<Map.Entry>)map.entrySet())
                {
                    if (((String)entry.getKey()).contains("参考范围")) continue;
                    if (((String)entry.getKey()).contains("温度")) continue;

                    if (n2 > 0)
                    {
                        text = text.concat("  ");
                    }
                    text = text.concat((String)entry.getKey()).concat(": ").concat((String)entry.getValue());
                    // n2 counts written entries and the loop breaks once it passes 2, so at most
                    // three entries appear. For example, keys A, a temperature key, B, C, D yield
                    // "A: …  B: …  C: …", with two spaces between entries.
                    if (++n2 > 2) break;
                }

            }
        }
        catch (final Exception ex) {}
        viewHolder2.timeView.setText((CharSequence)text);
        // The row and valueView listeners are attached before the ViewGroup check below, so a row
        // whose actionView is not a ViewGroup still responds to taps.
        viewHolder2.itemView.setOnClickListener((View.OnClickListener)new ActionClickListener3(6, viewHolder2, penIconBadge, record));
        // actionView always starts hidden on bind. It is filled below but not made visible here.
        viewHolder2.actionView.setVisibility(View.GONE);
        final ImageClickListener iconFor = new ImageClickListener(viewHolder2, 6, record);
        viewHolder2.valueView.setOnClickListener(iconFor);
        final View actionView = viewHolder2.actionView;
        if (!(actionView instanceof ViewGroup)) {
            return;
        }
        final ViewGroup viewGroup = (ViewGroup)actionView;
        // Old children are cleared first. Otherwise a recycled holder would stack the previous
        // record's lines under the new ones.
        viewGroup.removeAllViews();
        try {
            // The JSON is parsed a second time because this expanded view lists every entry,
            // including the reference-range and temperature keys that the summary skips.
            final HashMap map2 = (HashMap)new Gson().fromJson(record.getResultsJson(), new TypeToken<HashMap<String, String>>() {}.getType());
            final HealthHistoryActivity activity = (HealthHistoryActivity)multiTypeAdapter.activity;
            if (map2 != null && !map2.isEmpty()) {
                for (final Map.Entry entry2 : (Set<Map.Entry>)map2.entrySet()) {
                    final TextView view = new TextView(viewHolder2.itemView.getContext());
                    view.setText((CharSequence)((String)entry2.getKey() + ": " + (String)entry2.getValue()));
                    view.setTextColor(activity.getColor(R.color.tab_active_text));
                    view.setTextSize(13.0f);
                    view.setPadding(0, 4, 0, 4);
                    viewGroup.addView((View)view);
                }
            }
            final String penIconBadge2 = record.getAiAdvice();
            // When AI advice exists, a full-width 1-pixel divider (-1 is MATCH_PARENT), a heading
            // and a TextView filled by appDatabase.setMarkdown are appended after the result
            // lines.
            if (penIconBadge2 != null && !penIconBadge2.isEmpty()) {
                final View view2 = new View(viewHolder2.itemView.getContext());
                view2.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
                view2.setBackgroundColor(activity.getColor(R.color.divider_color));
                viewGroup.addView(view2);
                final TextView textView = new TextView(viewHolder2.itemView.getContext());
                textView.setText((CharSequence)"\ud83e\udd16 AI \u95ee\u8bca\u5efa\u8bae:");
                textView.setTextColor(activity.getColor(R.color.score_fair_text));
                textView.setTextSize(13.0f);
                textView.setPadding(0, 8, 0, 4);
                viewGroup.addView((View)textView);
                final TextView textView2 = new TextView(viewHolder2.itemView.getContext());
                textView2.setTextColor(activity.getColor(R.color.tab_active_text));
                textView2.setTextSize(13.0f);
                textView2.setPadding(0, 4, 0, 4);
                activity.appDatabase.renderMarkdown(textView2, penIconBadge2);
                viewGroup.addView((View)textView2);
            }
        }
        catch (final Exception ex2) {
            // Unlike the summary parse, failures here are logged. Any children already added
            // remain in the ViewGroup.
            Log.e("HealthHistoryActivity", "\u89e3\u6790\u5c55\u5f00\u5185\u5bb9\u5931\u8d25", (Throwable)ex2);
        }
break;
        case 1:
        // Conversation row: showIcon chooses between the fixed icon and a circular avatar loaded
        // through Glide. Both views get explicit visibility because holders are reused.
        final ItemViewHolder3 viewHolder3 = (ItemViewHolder3)viewHolder;
        final ConversationItem item = (ConversationItem)this.items.get(n);
        if (item.showIcon) {
            viewHolder3.avatarView.setVisibility(View.GONE);
            viewHolder3.iconView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder3.iconView.setVisibility(View.GONE);
            viewHolder3.avatarView.setVisibility(View.VISIBLE);
            ((RequestBuilder)((RequestBuilder)Glide.with(viewHolder3.itemView.getContext()).load(Integer.valueOf(R.drawable.ic_avatar_user_default)).placeholder(R.drawable.ic_avatar_user_default)).transform(new CircleFitTransformation())).into(viewHolder3.avatarView);
        }
        viewHolder3.titleView.setText((CharSequence)item.title);
        viewHolder3.messageView.setText((CharSequence)item.lastMessage);
        viewHolder3.timeView.setText((CharSequence)item.timeText);
        // The unread badge shows the count only when it is above zero, so zero and negative counts
        // hide it.
        if (item.unreadCount > 0) {
            viewHolder3.unreadView.setVisibility(View.VISIBLE);
            viewHolder3.unreadView.setText((CharSequence)String.valueOf(item.unreadCount));
        }
        else {
            viewHolder3.unreadView.setVisibility(View.GONE);
        }
        viewHolder3.itemView.setOnClickListener((View.OnClickListener)new ImageClickListener(viewHolder3, 2, item));
break;
        default:
        // Match row: the avatar is always the same drawable, and the name falls back to a fixed
        // string when it is null or empty.
        final MatchViewHolder matchViewHolder = (MatchViewHolder)viewHolder;
        final RobotMatch robotMatch = (RobotMatch)this.items.get(n);
        ((RequestBuilder)((RequestBuilder)Glide.with(matchViewHolder.itemView.getContext()).load(Integer.valueOf(R.drawable.ic_avatar_user_default)).placeholder(R.drawable.ic_avatar_user_default)).transform(new CircleFitTransformation())).into(matchViewHolder.icon);
        final String name = robotMatch.getName();
        String s = name;
        if (TextUtils.isEmpty((CharSequence)name)) {
            s = "\u795e\u79d8\u7684\u670b\u53cb";
        }
        matchViewHolder.titleView.setText((CharSequence)s);
        // Gender, city and identity are joined with " · " in that order, skipping empty values.
        // For example, only city and identity give "city · identity"; if all three are empty,
        // timeView is hidden.
        final ArrayList list = new ArrayList();
        if (!TextUtils.isEmpty((CharSequence)robotMatch.getGender())) {
            list.add(robotMatch.getGender());
        }
        if (!TextUtils.isEmpty((CharSequence)robotMatch.getCity())) {
            list.add(robotMatch.getCity());
        }
        if (!TextUtils.isEmpty((CharSequence)robotMatch.getIdentity())) {
            list.add(robotMatch.getIdentity());
        }
        final TextView timeView = matchViewHolder.timeView;
        int visibility;
        if (list.isEmpty()) {
            visibility = 8;
        }
        else {
            visibility = 0;
        }
        timeView.setVisibility(visibility);
        matchViewHolder.timeView.setText((CharSequence)TextUtils.join((CharSequence)" · ", (Iterable)list));
        List subList;
        // Tags are first filtered by MatchesActivity.filterAllowedNames and then cut to the first
        // three through a subList view of the filtered list.
        if ((subList = MatchesActivity.filterAllowedNames(robotMatch.getTags())).size() > 3) {
            subList = subList.subList(0, 3);
        }
        String showRelevant;
        if (subList.isEmpty()) {
            // With no tags left, the text depends on showAiHint.
            showRelevant = matchViewHolder.activity.autoMatchingHint ? "暂无爱好" : "兴趣相近";
        }
        else {
            showRelevant = TextUtils.join((CharSequence)" · ", (Iterable)subList);
        }
        matchViewHolder.statusView.setText((CharSequence)showRelevant);
        // The subtitle is chosen in this order: auto-match status first, then the search-mode hint
        // that no robot exists (hidden when isHasRobot is true), then the showAiHint label, and
        // finally the score percentage.
        if (!TextUtils.isEmpty((CharSequence)robotMatch.getAutoMatchStatus())) {
            matchViewHolder.subtitleView.setVisibility(View.VISIBLE);
            matchViewHolder.subtitleView.setText((CharSequence)robotMatch.getAutoMatchStatus());
        }
        else if (matchViewHolder.activity.searchActive) {
            matchViewHolder.subtitleView.setVisibility(robotMatch.isHasRobot() ? 8 : 0);
            matchViewHolder.subtitleView.setText((CharSequence)"还没有 AI 助手");
        }
        else if (matchViewHolder.activity.autoMatchingHint) {
            matchViewHolder.subtitleView.setVisibility(View.VISIBLE);
            matchViewHolder.subtitleView.setText((CharSequence)"资料匹配");
        }
        else {
            matchViewHolder.subtitleView.setVisibility(View.VISIBLE);
            // getScore is treated as a fraction. For example, 0.876 gives Math.round(87.6) = 88
            // and the text "匹配 88%".
            matchViewHolder.subtitleView.setText((CharSequence)("匹配 " + Math.round(robotMatch.getScore() * 100.0) + "%"));
        }
        final TextView priceView = matchViewHolder.priceView;
        int visibility2;
        // The greeting line always shows in plain mode. In search or AI-hint mode it shows only
        // when the match has its own greeting, so the fallback greeting is visible only in plain
        // mode.
        if ((!matchViewHolder.activity.searchActive && !matchViewHolder.activity.autoMatchingHint) || !TextUtils.isEmpty((CharSequence)robotMatch.getGreeting())) {
            visibility2 = 0;
        }
        else {
            visibility2 = 8;
        }
        priceView.setVisibility(visibility2);
        final TextView priceView2 = matchViewHolder.priceView;
        String text2;
        if (!TextUtils.isEmpty((CharSequence)robotMatch.getGreeting())) {
            text2 = robotMatch.getGreeting();
        }
        else {
            text2 = "嗨，很高兴认识你！";
        }
        priceView2.setText((CharSequence)text2);
        final long n2 = robotMatch.getAutoConversationId();
        String s3;
        // A non-empty auto-match status together with a positive auto conversation id gives the
        // "查看" label. An id of 0 or less falls through to the search or default label.
        if (!TextUtils.isEmpty((CharSequence)robotMatch.getAutoMatchStatus()) && n2 > 0L) {
            s3 = "查看";
        }
        else if (matchViewHolder.activity.searchActive) {
            s3 = "开聊";
        }
        else {
            s3 = "找TA聊";
        }
        matchViewHolder.actionView.setText((CharSequence)s3);
        // One listener serves both the whole row and the action button. It carries the external
        // user id, the name, showAiHint, the auto conversation id and the match itself.
        final MatchClickListener matchClickListener = new MatchClickListener(matchViewHolder, robotMatch.getExternalUserId(), robotMatch.getName(), matchViewHolder.activity.autoMatchingHint, n2, robotMatch);
        matchViewHolder.itemView.setOnClickListener((View.OnClickListener)matchClickListener);
        matchViewHolder.actionView.setOnClickListener((View.OnClickListener)matchClickListener);
break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup gp, final int n) {
        // The n argument is ignored and the holder kind comes from viewType. The default branch
        // casts activity to MatchesActivity, so building match rows with any other activity throws
        // ClassCastException.
        switch (viewType) {
            case 0: {
                return new ItemViewHolder2(this, f_2.d(gp, R.layout.item_health_record_row, gp, false));
            }
            case 1: {
                return new ItemViewHolder3(this, f_2.d(gp, R.layout.item_conversation_row, gp, false));
            }
            default: {
                return new MatchViewHolder((MatchesActivity) activity, f_2.d(gp, R.layout.item_match_user, gp, false));
            }
        }
    }
}
