/*
 * Shows the tracking page for one waybill number passed in the launching Intent, and closes at
 * once when that number is missing or empty. onCreate binds the views, then either replays a
 * cached JSON reply younger than 30 minutes through handleResponse or calls fetchTrack. fetchTrack
 * posts the number, an optional company code and an optional phone as JSON, and hands the reply to
 * a RefundQueryHolder callback together with the cache preferences and key. handleResponse
 * branches on the reply's code field into a summary plus timeline, a not-yet-collected view, or an
 * error message. Every display method writes to the view fields, so they must be bound before any
 * reply is handled.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.RefundQueryHolder;

import com.pelverex.ai.util.AppConstants;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看物流页面
 */
public class ExpressTrackActivity extends AppCompatActivity {
    public static final int LOG_LEVEL = 0;

    /**
     * Read from Intent extras in onCreate. expressNo is non-empty once onCreate passes its early
     * check, while expressCode and phone may be null.
     */
    public String expressNo;
    public String expressCode;
    public String phone;

    public LinearLayout traceContainer;
    public ProgressBar progressBar;
    public TextView emptyView;
    public TextView companyText;
    public TextView statusText;
    public TextView numberText;
    /**
     * showSummary always hides this view.
     */
    public TextView extraView; // 隐藏的额外字段
    public TextView copyButton;

    /**
     * Views are looked up before the cache check because a valid cache entry is rendered
     * synchronously through handleResponse, which uses them. Moving the lookups below the check
     * would throw on the cached path.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_track);

        Intent intent = getIntent();
        intent.getStringExtra("order_id");
        expressNo = intent.getStringExtra("express_no");
        expressCode = intent.getStringExtra("express_code");
        phone = intent.getStringExtra("phone");

        // The return after finish matters, because without it the rest of setup, including the
        // network request, would still run for a page that is closing.
        if (expressNo == null || expressNo.isEmpty()) {
            Toast.makeText(this, "暂无快递单号", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 初始化UI引用
        ImageView btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        traceContainer = findViewById(R.id.expressTraceContainer);
        progressBar = findViewById(R.id.expressTraceLoading);
        emptyView = findViewById(R.id.expressTraceEmpty);
        companyText = findViewById(R.id.expressTraceCompany);
        statusText = findViewById(R.id.expressTraceStatus);
        numberText = findViewById(R.id.expressTraceNumber);
        extraView = findViewById(R.id.expressTraceExtra);
        copyButton = findViewById(R.id.expressTraceCopy);

        // 检查缓存（30分钟有效）
        SharedPreferences cachePrefs = getSharedPreferences("express_cache", MODE_PRIVATE);
        // Cache entries are keyed per waybill number, and the save time sits in a sibling key with
        // a "_time" suffix.
        String cacheKey = "express_" + expressNo;
        String cachedData = cachePrefs.getString(cacheKey, null);
        long cacheTime = cachePrefs.getLong(cacheKey + "_time", 0);
        // A missing time reads as 0, so the age becomes the whole epoch time and the entry counts
        // as stale. For example, an entry saved 20 minutes ago is 1,200,000 ms old, which is below
        // 1,800,000, so it is reused; at 31 minutes it is fetched again.
        boolean cacheValid = cachedData != null && (System.currentTimeMillis() - cacheTime) < 1800000; // 30分钟

        if (cacheValid) {
            Log.d("ExpressTrackActivity", "使用缓存物流数据");
            try {
                JSONObject cached = new JSONObject(cachedData);
                handleResponse(cached);
            } catch (JSONException e) {
                Log.w("ExpressTrackActivity", "缓存解析失败，重新请求");
                fetchTrack(cachePrefs, cacheKey);
            }
        } else {
            fetchTrack(cachePrefs, cacheKey);
        }
    }

    /** 发送请求获取物流轨迹 */
    public final void fetchTrack(SharedPreferences prefs, String cacheKey) {
        // Shows the spinner and hides any earlier empty or error message before the request
        // starts.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        JSONObject body;
        try {
            body = new JSONObject();
            body.put("expressNo", expressNo);
            // Optional fields are added only when non-empty, so blank company or phone values are
            // never sent.
            if (expressCode != null && !expressCode.isEmpty()) {
                body.put("expressCode", expressCode);
            }
            if (phone != null && !phone.isEmpty()) {
                body.put("phone", phone);
            }
        } catch (JSONException e) {
            Log.e("ExpressTrackActivity", "构建请求JSON失败", e);
            showError("请求参数异常");
            return;
        }

        // A new client with 10-second connect and read timeouts is built for each call, so a
        // stalled connect or read is abandoned after 10 seconds instead of waiting indefinitely.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

                    Request request = new Request.Builder()
                            .url(AppConstants.expressTrackUrl)
                            .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
                            .build();

        Log.d("ExpressTrackActivity", "请求物流: " + AppConstants.expressTrackUrl + " body=" + body);

                    // The call runs asynchronously. The callback receives this activity plus the
                    // same preferences and key that were used for the cache lookup.
                    client.newCall(request).enqueue(new RefundQueryHolder(25, this, prefs, cacheKey));
    }

    /** 解析并展示物流轨迹 */
    public final void handleResponse(JSONObject response) {
        // A missing code becomes -1, which falls through to showError with the reply's msg or a
        // default text.
        int code = response.optInt("code", -1);
        if (code == 0) {
            // 查询成功，有轨迹
            JSONObject data = response.optJSONObject("data");
            if (data == null) {
                showError("数据解析失败");
                return;
            }

            String company = data.optString("expressCompany", "");
            // Falls back to the number from the Intent when the reply omits it.
            String number = data.optString("expressNo", expressNo);
            data.optString("tel", "");
            int stateCode = data.optInt("status", 0);

            String statusStr;
            // Maps the numeric status 0 to 10 to a display label; any value outside that range
            // gets the same label as 0. Status 4 is also the value showSummary colours green.
            switch (stateCode) {
                case 0: statusStr = "未知"; break;
                case 1: statusStr = "未签收"; break;
                case 2: statusStr = "运输中"; break;
                case 3: statusStr = "派送中"; break;
                case 4: statusStr = "已签收"; break;
                case 5: statusStr = "用户拒签"; break;
                case 6: statusStr = "疑难件"; break;
                case 7: statusStr = "无效单"; break;
                case 8: statusStr = "超时单"; break;
                case 9: statusStr = "签收失败"; break;
                case 10: statusStr = "已退回"; break;
                default: statusStr = "未知"; break;
            }

            // 构建轨迹数据
            ArrayList<StringPair2> traces = new ArrayList<>();
            // Array entries that are not JSON objects are skipped, and a missing time or context
            // becomes an empty string. The array order is kept, and showTraces treats index 0 as
            // the latest event.
            JSONArray tracesArr = data.optJSONArray("traces");
            if (tracesArr != null) {
                for (int i = 0; i < tracesArr.length(); i++) {
                    JSONObject t = tracesArr.optJSONObject(i);
                    if (t != null) {
                        traces.add(new StringPair2(
                                t.optString("time", ""),
                                t.optString("context", "")
                        ));
                    }
                }
            }

            showSummary(stateCode, company, number, statusStr);
            showTraces(traces);
            progressBar.setVisibility(View.GONE);

        } else if (code == 1) {
            // 无轨迹（快递员未揽收）
            String expressName;
            // The code is lowercased before matching, so "ZTO" and "zto" give the same name.
            // Unknown codes are shown upper-cased as given, and a null code gets a fixed default
            // name.
            if (expressCode != null) {
                switch (expressCode.toLowerCase()) {
                    case "yto": expressName = "圆通速递"; break;
                    case "zto": expressName = "中通快递"; break;
                    case "sto": expressName = "申通快递"; break;
                    case "yd":  expressName = "韵达速递"; break;
                    case "sf":  expressName = "顺丰速运"; break;
                    case "jd":  expressName = "京东快递"; break;
                    case "ems": expressName = "EMS"; break;
                    case "yuantong": expressName = "圆通速递"; break;
                    case "yzpy": expressName = "邮政快递包裹"; break;
                    case "dbl": expressName = "德邦快递"; break;
                    case "jtsd": expressName = "极兔速递"; break;
                    default: expressName = expressCode.toUpperCase(); break;
                }
            } else {
                expressName = "顺丰速运";
            }

            // Passing state 1 keeps the status text orange, since only 4 turns it green.
            showSummary(1, expressName, expressNo, "未签收");
            showTraces(new ArrayList<>());
            // The empty view is shown and relabelled after showTraces, because the empty list
            // there only toggles visibility and does not set the text.
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("快递员尚未揽收，暂无物流轨迹");
            progressBar.setVisibility(View.GONE);

        } else {
            showError(response.optString("msg", "查询失败"));
        }
    }

    /** 显示概要信息 */
    public final void showSummary(int stateCode, String company, String number, String state) {
        companyText.setText(company);
        statusText.setText(state);

        // For example, status 4 gives green text, while every other value, including 0 and 1,
        // gives orange.
        if (stateCode == 4) {
            statusText.setTextColor(0xFF4CAF50); // 已签收绿
        } else {
            statusText.setTextColor(0xFFFF9800); // 橙色
        }

        numberText.setText(number);
        extraView.setVisibility(View.GONE);

        // The listener is rebuilt on every summary, so it always carries the number currently
        // shown.
        copyButton.setOnClickListener(new ImageClickListener(this, 4, number));
    }

    /** 显示物流轨迹时间线 */
    public final void showTraces(ArrayList<StringPair2> traces) {
        // With no entries only the empty view is shown, and existing rows in the container are
        // left in place.
        if (traces.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        traceContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < traces.size(); i++) {
            StringPair2 item = traces.get(i);
            // With three traces, index 0 gets the green dot and a hidden bottom line, index 2 gets
            // a hidden top line, and index 1 shows both lines. A single trace takes only the first
            // branch, because the last-index check is reached only when i is not 0.
            boolean isLatest = (i == 0);

            // Inflating with attachToRoot false applies the container's layout params and leaves
            // the adding to the explicit addView below.
            View row = inflater.inflate(R.layout.item_express_trace, traceContainer, false);

            View dot = row.findViewById(R.id.traceDot);
            View lineTop = row.findViewById(R.id.traceLineTop);
            View lineBottom = row.findViewById(R.id.traceLineBottom);
            TextView ts = row.findViewById(R.id.traceTimestamp);
            TextView desc = row.findViewById(R.id.traceDesc);

            ts.setText(item.first);
            desc.setText(item.second);

            if (isLatest) {
                dot.setBackgroundResource(R.drawable.express_green_dot);
                lineBottom.setVisibility(View.INVISIBLE);
                lineTop.setVisibility(View.VISIBLE);
                ts.setTextColor(0xFF4CAF50);
                desc.setTextColor(0xFF333333);
            } else if (i == traces.size() - 1) {
                dot.setBackgroundResource(R.drawable.express_gray_dot);
                lineBottom.setVisibility(View.VISIBLE);
                lineTop.setVisibility(View.INVISIBLE);
                ts.setTextColor(0xFF999999);
                desc.setTextColor(0xFF999999);
            } else {
                dot.setBackgroundResource(R.drawable.express_gray_dot);
                lineBottom.setVisibility(View.VISIBLE);
                lineTop.setVisibility(View.VISIBLE);
                ts.setTextColor(0xFF999999);
                desc.setTextColor(0xFF999999);
            }

            traceContainer.addView(row);
        }
    }

    /** 显示错误 */
    public final void showError(String message) {
        // The end state for every failure path: it stops the spinner and reuses the empty view as
        // the message area.
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(message);
    }
}
