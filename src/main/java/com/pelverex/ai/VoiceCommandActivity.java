/*
 * Shows the wake word and voice commands for one product in a WebView. The "extra_product" intent
 * value picks the command table and title: "bucket", "eye", or the glasses table for anything
 * else, including a missing value. Each two-cell row is escaped and joined into table rows, which
 * are placed into one inline-styled HTML page loaded as a string. A back button, if the layout has
 * one, gets a click listener.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * 语音指令列表页：按产品类型列出唤醒词与可用语音指令，用 WebView 渲染内联 HTML 表格。
 */
public class VoiceCommandActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_command);

        WebView webView = findViewById(R.id.webview);
        // Matches the body background in the HTML below so the view and the loaded page share one
        // color.
        webView.setBackgroundColor(0xFFF5F6F7); // 跟页面背景一样

        // 指令行（功能 + 语音指令两格）与标题。
        ArrayList<String[]> rows;
        String title;

        String product = getIntent().getStringExtra("extra_product");
        // A missing extra falls back to glasses; any unrecognised value also lands in the final
        // else branch.
        if (product == null) {
            product = "glasses";
        }

        if (product.equals("bucket")) {
            rows = new ArrayList<>();
            rows.add(new String[]{"开机", "小跃小跃，开机"});
            rows.add(new String[]{"关机", "小跃小跃，关机"});
            rows.add(new String[]{"打开UV灯", "小跃小跃，打开UV灯"});
            rows.add(new String[]{"关闭UV灯", "小跃小跃，关闭UV灯"});
            rows.add(new String[]{"一档", "小跃小跃，一档"});
            rows.add(new String[]{"二档", "小跃小跃，二档"});
            rows.add(new String[]{"三档", "小跃小跃，三档"});
            rows.add(new String[]{"切换档位", "小跃小跃，切换档位"});
            title = "AI智能茶水桶（加湿器-净水器）";
        } else if (product.equals("eye")) {
            rows = new ArrayList<>();
            rows.add(new String[]{"开机", "小跃小跃，开机"});
            rows.add(new String[]{"关机", "小跃小跃，关机"});
            rows.add(new String[]{"开始按摩", "小跃小跃，开始按摩"});
            rows.add(new String[]{"热敷", "小跃小跃，热敷"});
            rows.add(new String[]{"冷敷", "小跃小跃，冷敷"});
            rows.add(new String[]{"冷热模式", "小跃小跃，冷热模式"});
            rows.add(new String[]{"播放音乐", "小跃小跃，播放音乐"});
            rows.add(new String[]{"切换模式", "小跃小跃，切换模式"});
            rows.add(new String[]{"指定模式", "小跃小跃，护眼模式（也可说 自动模式 / 眼保健操 / 活力模式）"});
            title = "AI护眼仪";
        } else {
            rows = new ArrayList<>();
            rows.add(new String[]{"拍照", "小跃小跃，拍照"});
            rows.add(new String[]{"录像", "小跃小跃，录像"});
            rows.add(new String[]{"开始直播", "小跃小跃，开始直播"});
            rows.add(new String[]{"停止直播", "小跃小跃，停止直播"});
            rows.add(new String[]{"开始录音", "小跃小跃，开始录音"});
            rows.add(new String[]{"停止录音", "小跃小跃，停止录音"});
            rows.add(new String[]{"拍照识别", "小跃小跃，这是什么"});
            rows.add(new String[]{"退出识别", "退出"});
            rows.add(new String[]{"查天气 / 播音乐 / 播消息", "唤醒手机语音助手后直接说（走手机助手，非 App 指令）"});
            title = "AI智享眼镜";
        }

        // Every row has exactly two cells, the function then the spoken phrase, and both are
        // escaped before going into the markup.
        StringBuilder trs = new StringBuilder();
        for (String[] r : rows) {
            trs.append("<tr><td>").append(escapeHtml(r[0])).append("</td><td>").append(escapeHtml(r[1])).append("</td></tr>");
        }

        // 拼整页 HTML（样式内联）。
        String pageHtml = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>body{margin:0;background:#F5F6F7;color:#1D1D1F;font-family:sans-serif;padding:18px 14px 28px;}h1{font-size:20px;color:#1D1D1F;text-align:center;margin:4px 0 14px;}.wake{margin:0 auto 16px;background:#E9F3F2;border-radius:8px;padding:10px;text-align:center;color:#0F766E;font-size:15px;}table{width:100%;border-collapse:collapse;background:#FFFFFF;border-radius:8px;overflow:hidden;}th,td{padding:11px 12px;border-bottom:1px solid #EFEFEF;text-align:left;font-size:14px;}th{color:#0F766E;font-weight:bold;}td{color:#1D1D1F;}tr:last-child td{border-bottom:none;}</style></head><body>" + "<h1>" + escapeHtml(title) + "</h1>" + "<div class=\"wake\">唤醒词：<b>“" + escapeHtml("小跃小跃") + "”</b></div>" + "<table><thead><tr><th>功能</th><th>语音指令</th></tr></thead><tbody>" + trs + "</tbody></table>" + "</body></html>";

        // baseURL 给 null（纯内联样式不引外链）
        webView.loadDataWithBaseURL(
                null, pageHtml, "text/html", "UTF-8",
                null
        );

        ImageButton backButton = findViewById(R.id.back);
        // The null check lets the page open with a layout that has no back button.
        if (backButton != null) {
            backButton.setOnClickListener(new NavigationClickListener(this, 9));
        }
    }

    /** 简单 HTML 转义（&、<、>、"）。 */
    public static String escapeHtml(String s) {
        // Null becomes an empty string rather than the text "null".
        if (s == null) return "";
        // "&" is replaced first so the ampersands in the entities added afterwards are not escaped
        // again; for example a<b&c becomes a&lt;b&amp;c. Single quotes pass through unchanged.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
