/*
 * Fills a result dialog from one of three tabs (transcript, summary, mind map), with one listener
 * instance shared by all three. A click clears every tab background, marks the clicked tab and
 * fills the shared TextView or ImageView from resultHolder, where secondary holds a
 * TranscriptResult, tertiary a JSON string with a Summarization object and primary a file name.
 * The mind map tab shows a saved image file if one exists and otherwise hands the views and the
 * dialog to fragment.requestMindMap so the image can be shown when it arrives. mindMapJson is a
 * one-element array, so the JSON written into it is also seen by whoever passed the array in.
 */
package app.audio.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.f_2;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelverex.ai.R;
import com.pelverex.ai.service.ActionClickListener;
import com.pelverex.ai.service.TransferState;

import L4.ComponentHolder;
import transcript.TranscriptResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class SummaryTabListener implements View.OnClickListener {

    public final BleAudioFragment fragment;
    public final TextView transcriptTab;
    public final TextView summaryTab;
    public final TextView mindMapTab;
    public final TextView contentView;
    public final ImageView imageView;
    public final ComponentHolder resultHolder;
    /**
     * When not empty this text is shown directly and the JSON in resultHolder is not parsed.
     */
    public final String summaryText;
    public final String[] mindMapJson;
    public final AlertDialog dialog;

    public SummaryTabListener(
        BleAudioFragment fragment,
        TextView transcriptTab,
        TextView summaryTab,
        TextView mindMapTab,
        TextView contentView,
        ImageView imageView,
        ComponentHolder resultHolder,
        String summaryText,
        String[] mindMapJson,
        AlertDialog dialog
    ) {
        this.fragment = fragment;
        this.transcriptTab = transcriptTab;
        this.summaryTab = summaryTab;
        this.mindMapTab = mindMapTab;
        this.contentView = contentView;
        this.imageView = imageView;
        this.resultHolder = resultHolder;
        this.summaryText = summaryText;
        this.mindMapJson = mindMapJson;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        BleAudioFragment fragment = this.fragment;
        // All three backgrounds are reset before the clicked one is marked, so only one tab looks
        // selected; a click from any other view leaves none selected.
        this.transcriptTab.setBackgroundResource(R.drawable.tab_background);
        this.summaryTab.setBackgroundResource(R.drawable.tab_background);
        this.mindMapTab.setBackgroundResource(R.drawable.tab_background);
        ComponentHolder result = this.resultHolder;
        TextView contentText = this.contentView;
        ImageView mindMapImageView = this.imageView;
        Object obj;
        JsonObject person;
        if (view == this.transcriptTab) {
            this.transcriptTab.setBackgroundResource(R.drawable.tab_selected_background);
            contentText.setVisibility(android.view.View.VISIBLE);
            mindMapImageView.setVisibility(android.view.View.GONE);
            TranscriptResult segmentResult = (TranscriptResult) result.secondary;
            if (segmentResult != null) {
                ArrayList<TransferState> companyInfos = segmentResult.sentences;
                if (companyInfos != null) {
                    StringBuilder sb = new StringBuilder();
                    Iterator<TransferState> info = companyInfos.iterator();
                    while (info.hasNext()) {
                        TransferState item = info.next();
                        sb.append("[");

                        // The cast applies to startTime before the division, so milliseconds
                        // become whole seconds: 125400 ms gives 125 s and "02:05". Minutes are not
                        // capped, so 3725 s shows "62:05".
                        int seconds = (int) item.startTime / 1000;
                        sb.append(String.format("%02d:%02d", (new Object[]{seconds / 60, seconds % 60})));
                        sb.append(" - ");
                        // elapsed is printed as the end of the time range, using the same mm:ss
                        // format.
                        seconds = (int) item.elapsed / 1000;
                        sb.append(String.format("%02d:%02d", (new Object[]{seconds / 60, seconds % 60})));
                        sb.append("] 说话人");
                        sb.append(item.name);
                        sb.append(": ");
                        // Each line reads "[start - end] 说话人name: path", with path printed as the
                        // sentence text.
                        sb.append(item.path);
                        sb.append("\n");
                    }

                    contentText.setText(sb.toString());
                    // An empty sentence list still returns here, leaving the text empty rather
                    // than showing the placeholder.
                    return;
                }
            }
            // The placeholder appears only when the TranscriptResult or its sentences list is
            // null.
            contentText.setText("暂无转写结果");
        } else if (view == this.summaryTab) {
            this.summaryTab.setBackgroundResource(R.drawable.tab_selected_background);
            contentText.setVisibility(View.VISIBLE);
            mindMapImageView.setVisibility(View.GONE);

            if (!this.summaryText.isEmpty()) {
                fragment.setMarkdownText(contentText, this.summaryText);
            } else {
                String companyInfo = (String) result.tertiary;
                if (companyInfo != null && !companyInfo.isEmpty()) {
                    try {
                        obj = new Gson();
                        person = ((Gson) obj).fromJson(companyInfo, JsonObject.class);
                        // Summarization must be a JSON object; a missing key or another type gives
                        // the format error message.
                        if (person.has("Summarization") && person.get("Summarization").isJsonObject()) {
                            obj = BleAudioFragment.formatSummaryMarkdown(person.get("Summarization").getAsJsonObject());
                            fragment.setMarkdownText(contentText, (String) obj);
                        } else {
                            contentText.setText("摘要数据格式错误");
                        }
                    } catch (Exception e) {
                        // f_2.l returns a StringBuilder that already holds the prefix, and the
                        // exception message is appended to it for display.
                        obj = f_2.l(e, new StringBuilder("解析摘要结果失败: "), "BLEAudioFragment", "解析摘要结果失败: ");
                        contentText.setText(((StringBuilder) obj).append(e.getMessage()).toString());
                    }
                } else {
                    contentText.setText("暂无摘要结果");
                }
            }
        } else if (view == this.mindMapTab) {
            // Visibility is left as it is here and set only once the outcome below is known.
            this.mindMapTab.setBackgroundResource(R.drawable.tab_selected_background);
            String person1 = (String) result.tertiary;
            if (person1 != null && !person1.isEmpty()) {
                try {
                    obj = new Gson();
                    person = ((Gson) obj).fromJson(person1, JsonObject.class);
                    if (person.has("Summarization") && person.get("Summarization").isJsonObject()) {
                        JsonObject summarization = person.get("Summarization").getAsJsonObject();
                        if (summarization.has("MindMapSummary") && summarization.get("MindMapSummary").isJsonArray()) {
                            JsonArray mindMapArray = summarization.get("MindMapSummary").getAsJsonArray();
                            String mindMapText = new Gson().toJson(mindMapArray);
                            this.mindMapJson[0] = mindMapText;
                            String fileName = (String) result.primary;
                            // When primary holds no file name, pendingTaskText is used to name the
                            // image file.
                            if (fileName == null) {
                                fileName = fragment.pendingTaskText;
                            }

                            File imageFile = fragment.createShareImageFile(fileName);
                            // An existing file is decoded and shown without a new request; if it
                            // cannot be decoded, an error message is shown instead.
                            if (imageFile.exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                if (bitmap != null) {
                                    mindMapImageView.setImageBitmap(bitmap);
                                    mindMapImageView.setVisibility(View.VISIBLE);
                                    contentText.setVisibility(View.GONE);
                                    mindMapImageView.setOnClickListener(new ActionClickListener(fragment, 22, bitmap));
                                } else {
                                    contentText.setVisibility(View.VISIBLE);
                                    mindMapImageView.setVisibility(View.GONE);
                                    contentText.setText("加载思维导图图片失败");
                                }
                            } else {
                                contentText.setVisibility(View.VISIBLE);
                                mindMapImageView.setVisibility(View.GONE);
                                // The loading text stays until requestMindMap fills the views it
                                // receives.
                                contentText.setText("正在加载思维导图...");


                                fragment.requestMindMap(this.mindMapJson[0], fileName, mindMapImageView, contentText, this.dialog);

                            }
                        } else {
                            contentText.setVisibility(View.VISIBLE);
                            mindMapImageView.setVisibility(View.GONE);
                            contentText.setText("暂无思维导图数据");
                        }
                    } else {
                        contentText.setVisibility(View.VISIBLE);
                        mindMapImageView.setVisibility(View.GONE);
                        contentText.setText("思维导图数据格式错误");
                    }
                } catch (Exception ex) {
                    // Parse failures and runtime errors in this branch end here, are logged, and
                    // their message is shown in the text view.
                    Log.e("BLEAudioFragment", "解析思维导图失败: " + ex.getMessage());
                    contentText.setVisibility(View.VISIBLE);
                    mindMapImageView.setVisibility(View.GONE);
                    contentText.setText((CharSequence) ("解析思维导图失败: " + ex.getMessage()));
                }
            } else {
                contentText.setVisibility(View.VISIBLE);
                mindMapImageView.setVisibility(View.GONE);
                contentText.setText("暂无思维导图数据");
            }
        }

    }
}
