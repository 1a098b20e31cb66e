/*
 * RecyclerView adapter that renders HealthTestRecord entries from records into history rows. Each
 * bind formats the test time, shows the type name and remark, and parses the results JSON with
 * Gson into a short summary. It also parses the report JSON to show a colour-banded score badge.
 * Parsing is redone on every bind, and any parse failure just blanks the affected text. records is
 * an untyped list, so every element must be a HealthTestRecord or binding throws
 * ClassCastException.
 */
package com.pelverex.ai;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pelverex.ai.model.HealthReport;
import com.pelverex.ai.model.HealthTestRecord;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class HealthRecordsAdapter extends RecyclerView.Adapter {

public final HealthDetectorActivity activity;
/**
 * Public and non-final, so it can be replaced as a whole; getItemCount and onBindViewHolder read
 * it directly on each call.
 */
public ArrayList records = new ArrayList();
/**
 * Date, then two spaces, then 24-hour HH:mm, using the device's default locale.
 */
public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
public final Gson gson = new Gson();
/**
 * Type handed to Gson when parsing resultsJson; the parsed value is cast to HashMap, so it must
 * describe a map type.
 */
public final Type recordListType = new com.google.gson.reflect.TypeToken<java.util.HashMap<String, String>>() {}.getType();

public HealthRecordsAdapter(HealthDetectorActivity activity) {
        this.activity = activity;
        }

@Override
public final int getItemCount() { return records.size(); }

@Override
public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same row layout; viewType is ignored and the view is wrapped in
        // an ItemViewHolder tied to this adapter.
        View view = com.baidu.mapapi.map.f_2.d(parent, R.layout.item_health_record_card, parent, false);
        return new ItemViewHolder(this, view);
        }

@Override
public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder h = (ItemViewHolder) holder;
        HealthTestRecord record = (HealthTestRecord) records.get(position);
        // The formatter and Gson are reached through the holder's adapter reference, which is this
        // adapter for rows made in onCreateViewHolder.
        HealthRecordsAdapter adapter = h.adapter;

        // new Date(long) takes getTestTime as epoch milliseconds.
        String dateStr = adapter.dateFormat.format(new Date(record.getTestTime()));
        h.titleView.setText(dateStr);

        String subtitle = record.getTestTypeName() != null ? record.getTestTypeName() : "";
        h.subtitleView.setText(subtitle);

        boolean hasAdvice = record.getAiAdvice() != null && !record.getAiAdvice().isEmpty();
        // timeView serves as a marker: visible only when the record has non-empty AI advice, and
        // gone otherwise.
        h.timeView.setVisibility(hasAdvice ? View.VISIBLE : View.GONE);

        String remarkText = record.getRemark();
        if (remarkText != null && !remarkText.isEmpty()) {
            h.statusView.setVisibility(View.VISIBLE);
            h.statusView.setText(remarkText);
        } else {
            h.statusView.setVisibility(View.GONE);
        }

        // Up to three result values, skipping reference-range and temperature entries.
        String valuesSummary = "";
        // Example: results holding 心率, 参考范围, 温度, 血氧, 收缩压 and 舒张压 keep at most three non-skipped
        // entries joined by two spaces, such as "心率: 72  血氧: 98  收缩压: 120". Which three appear
        // follows the map's iteration order.
        try {
            HashMap values = (HashMap) adapter.gson.fromJson(record.getResultsJson(), adapter.recordListType);
            if (values != null && !values.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                int count = 0;
                // Keys and values are cast to String. A non-String value throws inside the try,
                // and since valuesSummary is assigned only after the loop, the whole summary then
                // stays empty.
                for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
                    if (((String) entry.getKey()).contains("参考范围") || ((String) entry.getKey()).contains("温度")) continue;
                    if (count > 0) sb.append("  ");
                    sb.append((String) entry.getKey()).append(": ").append((String) entry.getValue());
                    // count grows only for kept entries, so skipped reference-range and
                    // temperature keys do not use up the three slots.
                    if (++count >= 3) break;
                }
                valuesSummary = sb.toString();
            }
        } catch (Exception e) {
            // Parse failure → leave summary blank.
        }
        // Set on every bind, including the empty case, so a recycled row never keeps another
        // record's summary.
        h.priceView.setText(valuesSummary);

        String reportJson = record.getReportJson();
        int defaultMode = HealthDetectorActivity.DEFAULT_MODE;
        HealthReport report = null;
        if (reportJson != null && !reportJson.isEmpty()) {
            try {
                // A malformed report yields null here and falls through to the blank badge.
                report = new Gson().fromJson(reportJson, HealthReport.class);
            } catch (Exception e) {
                report = null;
            }
        }
        TextView scoreView = h.actionView;
        // A score of 0 or below counts as no score. Bands are 80 and up 状态良好, 60 to 79 状态一般, and
        // below 60 需关注; for example, 72 shows "评分 72 · 状态一般" with the middle colour and
        // background.
        if (report != null && report.overallScore > 0) {
            int score = report.overallScore;
            String label = score >= 80 ? "状态良好" : (score >= 60 ? "状态一般" : "需关注");
            scoreView.setText("评分 " + score + " · " + label);
            if (score >= 80) {
                scoreView.setTextColor(h.itemView.getContext().getColor(R.color.score_good_text));
                scoreView.setBackgroundResource(R.drawable.bg_score_good);
            } else if (score >= 60) {
                scoreView.setTextColor(h.itemView.getContext().getColor(R.color.score_fair_text));
                scoreView.setBackgroundResource(R.drawable.bg_score_fair);
            } else {
                scoreView.setTextColor(h.itemView.getContext().getColor(R.color.score_poor_text));
                scoreView.setBackgroundResource(R.drawable.bg_score_poor);
            }
        } else {
            // Clearing text and background matters because rows are recycled; the text colour
            // keeps whatever an earlier bind set.
            scoreView.setText("");
            scoreView.setBackgroundResource(android.R.color.transparent);
        }

        // A new listener is attached on each bind, holding this holder and this position's record,
        // with mode 5.
        h.itemView.setOnClickListener(new ImageClickListener(h, 5, record));
        }
        }
