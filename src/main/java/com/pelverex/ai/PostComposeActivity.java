/*
 * Lets the user compose a post with text, a topic and up to nine picked images, shown as a
 * three-column grid that is rebuilt from selectedImages after every change. Publishing runs as a
 * chain. uploadImageAt walks the list by index and starts one background thread per image; once
 * the index passes the end, submitPost sends the collected URLs with the text. isPosting marks the
 * chain as running so onResume skips its refresh, and resetSubmitState or showErrorAndReset clears
 * it and re-enables the button. The progress dialog is optional, and every use of it first checks
 * that it is showing.
 */
package com.pelverex.ai;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelverex.ai.service.HttpApi;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.view.PostImageView;

import java.util.ArrayList;

import net.HttpCallbackAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发帖页：内容文本 + 话题 + 多图（最多 9 张），图片逐张压缩上传后再发布。
 */
public class PostComposeActivity extends AppCompatActivity {
    public static final int DEFAULT_MODE = 0;

    public ImageView addImageButton;

    public LinearLayout imageSectionLayout;
    public LinearLayout imageRowContainer;
    public TextView imageCountText;

    public EditText contentInput;
    public EditText topicInput;

    public TextView submitButton;

    public LinearLayout previewContainer;
    public LinearLayout emptyHintLayout;
    /**
     * In this class these two flags are read only by updateViewVisibility; the preview shows only
     * while hasContent is true and isSubmitting is false.
     */
    public boolean hasContent = false;
    public boolean isSubmitting = false;

    // 上传/发帖中为 true，onResume 时跳过刷新
    public boolean isPosting = false;

    /**
     * May be null; dismissProgressDialog and the message updates in uploadImageAt both check for
     * that.
     */
    public ProgressDialog progressDialog;

    /**
     * 有内容且未在提交时显示预览区并隐藏发布按钮，否则显示空提示和发布按钮。
     */
    public final void updateViewVisibility() {
        boolean showPreview = hasContent && !isSubmitting;
        previewContainer.setVisibility(showPreview ? View.VISIBLE : View.GONE);
        emptyHintLayout.setVisibility(showPreview ? View.GONE : View.VISIBLE);
        submitButton.setVisibility(showPreview ? View.GONE : View.VISIBLE);
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later check never reuses a closed
        // dialog.
        progressDialog = null;
    }

    // 多图管理（最多 9 张）
    private static final int MAX_IMAGES = 9;
    /**
     * Picked image URIs in pick order, without duplicates. This order sets both the grid position
     * and the upload order, and each remove button is given its image's position here.
     */
    public final ArrayList<Uri> selectedImages = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_post_compose);

        previewContainer = findViewById(R.id.preview_container);
        emptyHintLayout = findViewById(R.id.empty_hint_layout);

        imageRowContainer = findViewById(R.id.image_row_container);
        imageSectionLayout = findViewById(R.id.image_section_layout);

        contentInput = findViewById(R.id.input_content);
        topicInput = findViewById(R.id.input_topic);

        submitButton = findViewById(R.id.submit_button);
        imageCountText = findViewById(R.id.image_count_text);
        addImageButton = findViewById(R.id.add_image_button);

        findViewById(R.id.back_button).setOnClickListener(new PostComposeClickListener(this, 0));
        findViewById(R.id.btn_add_text).setOnClickListener(new PostComposeClickListener(this, 1));

        submitButton.setOnClickListener(new PostComposeClickListener(this, 2));

        addImageButton.setOnClickListener(new PostComposeClickListener(this, 3));

        // At this point hasContent is false, so the empty hint and submit button show, and the
        // empty grid still shows the count at 0/9.
        updateViewVisibility();
        refreshImageGrid();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 上传/发帖中跳过刷新
        if (isPosting) return;
        RobotApi.getRobot(this, new PostComposeCallback(this, 0));
    }

    @Override
    public final void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 2002 are ignored here; only 2001 with RESULT_OK and non-null
        // data is read as an image pick.
        if (requestCode == 2002) {
            return;
        }
        if (requestCode == 2001 && resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> newUris = new ArrayList<>();
            // Multi-select pickers return URIs in ClipData, while a single pick comes back through
            // getData, so both are read and null items are dropped.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    if (item != null && item.getUri() != null) {
                        newUris.add(item.getUri());
                    }
                }
            } else if (data.getData() != null) {
                newUris.add(data.getData());
            }

            // 去重；已满 9 张时忽略本次新选的图片并提示
            int skippedFull = 0;
            int added = 0;
            for (Uri u : newUris) {
                // The limit is checked before the duplicate test, so once nine images are held
                // every further URI counts as skipped, duplicates included. Example: with 7
                // selected and 4 new distinct picks, 2 are added and the toast reports 2 ignored.
                if (selectedImages.size() >= MAX_IMAGES) {
                    skippedFull++;
                    continue;
                }
                if (selectedImages.contains(u)) continue;
                selectedImages.add(u);
                added++;
            }
            if (skippedFull > 0) {
                Toast.makeText(this, "最多 9 张，已忽略 " + skippedFull + " 张", Toast.LENGTH_SHORT).show();
            } else if (added < newUris.size()) {
                Toast.makeText(this, "已忽略重复的图片", Toast.LENGTH_SHORT).show();
            }
            refreshImageGrid();
        }
    }

    public final void refreshImageGrid() {
        // Every row is rebuilt from scratch, so each remove button's index matches the image's
        // position in selectedImages at the time of this rebuild.
        imageRowContainer.removeAllViews();
        int row = 0;
        int total = selectedImages.size();
        // Three cells per row. With 5 images, row 0 holds indexes 0 to 2, and row 1 holds 3 and 4
        // plus one placeholder. With 0 images no rows are added.
        while (row * 3 < total) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (row > 0) rowLp.topMargin = dpToPx(4);
            rowLayout.setLayoutParams(rowLp);

            int rowStart = row * 3;
            int rowEnd = Math.min(rowStart + 3, total);
            int cellsInRow = rowEnd - rowStart;
            for (int col = 0; col < cellsInRow; col++) {
                int index = rowStart + col;
                final Uri uri = selectedImages.get(index);
                boolean isLastInRow = (col == cellsInRow - 1);

                FrameLayout cell = new FrameLayout(this);
                // Width 0 with weight 1 splits the row into equal thirds; the 4dp right margin is
                // left off the last real cell in the row.
                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                if (!isLastInRow) cellLp.rightMargin = dpToPx(4);
                cell.setLayoutParams(cellLp);

                ImageView iv = new PostImageView(this, null);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(this)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(iv);
                cell.addView(iv, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                // 右上角删除按钮
                ImageView removeBtn = new ImageView(this);
                removeBtn.setImageResource(R.drawable.ic_close_white);
                removeBtn.setColorFilter(0xFFFFFFFF);
                removeBtn.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
                FrameLayout.LayoutParams removeLp = new FrameLayout.LayoutParams(
                        dpToPx(22), dpToPx(22));
                removeLp.gravity = android.view.Gravity.END | android.view.Gravity.TOP;
                removeLp.topMargin = dpToPx(3);
                removeLp.rightMargin = dpToPx(3);
                removeBtn.setOnClickListener(new ItemClickListener(index, 0, this));
                cell.addView(removeBtn, removeLp);

                rowLayout.addView(cell);
            }
            // 最后一行不足 3 个用透明占位填满
            for (int col = cellsInRow; col < 3; col++) {
                View placeholder = new View(this);
                LinearLayout.LayoutParams phLp = new LinearLayout.LayoutParams(0, 1, 1f);
                if (col < 2) phLp.rightMargin = dpToPx(4);
                placeholder.setLayoutParams(phLp);
                rowLayout.addView(placeholder);
            }

            imageRowContainer.addView(rowLayout);
            row++;
        }

        // At nine images the add button hides and the count text switches to the full message; the
        // image section itself is always made visible.
        boolean full = selectedImages.size() >= MAX_IMAGES;
        imageSectionLayout.setVisibility(LinearLayout.VISIBLE);
        addImageButton.setVisibility(full ? ImageView.GONE : ImageView.VISIBLE);
        imageCountText.setText(full
                ? "已选满 9 张，发布时会自动压缩后上传"
                : "已选 " + selectedImages.size() + "/9 张，发布时自动压缩后上传");
    }

    public final int dpToPx(int dp) {
        // Rounds dp times the screen density; for example, 4dp at density 2.75 gives 11px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final void submitPost(String content, String topic, ArrayList<String> imageUrls) {
        // One callback serves both outcomes: a failure while building the JSON is passed to it
        // through deliverError, just as a request failure would be.
        PostComposeCallback callback = new PostComposeCallback(this, 1);
        try {
            JSONObject body = new JSONObject();
            body.put("external_user_id", RelayHttp.getStoredToken(this));
            // A null content or topic is sent as an empty string; the images array keeps the order
            // of imageUrls, which may be empty.
            body.put("content", content == null ? "" : content);
            body.put("images", new JSONArray(imageUrls));
            body.put("topic", topic == null ? "" : topic);
            HttpApi.sendRequest("https://www.app.example:5001/api/v1/yueyue/posts", "POST", body.toString(),
                    new HttpCallbackAdapter(callback, 22));
        } catch (Exception e) {
            HttpApi.notifyError(callback, "构建发布请求失败: " + e.getMessage());
        }
    }

    /**
     * 逐张上传图片（后台线程压缩上传），全部完成后调用 submitPost。
     */
    public final void uploadImageAt(int index, String content, String topic, ArrayList<String> uploadedUrls) {
        // End of the chain: once index reaches the list size, including index 0 with no images,
        // the post is submitted with whatever URLs were collected.
        if (index >= selectedImages.size()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage("正在发布…");
            }
            submitPost(content, topic, uploadedUrls);
            return;
        }

        // Counts from one for display; for example, index 0 of 3 images shows (1/3).
        String message = "正在上传图片(" + (index + 1) + "/" + selectedImages.size() + ")…";
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }

        Uri currentUri = selectedImages.get(index);
        // Each image gets its own thread named after its index; the task receives the shared URL
        // list and the text so the chain can carry on.
        new Thread(new ImageUploadTask(this, currentUri, index, uploadedUrls, content, topic, 0), "post-compress-" + index).start();
    }

    public final void showErrorAndReset(String error) {
        // State is reset before the toast, so the button is usable again and onResume resumes its
        // refresh.
        resetSubmitState();
        Toast.makeText(PostComposeActivity.this, error, Toast.LENGTH_LONG).show();
    }

    public final void resetSubmitState() {
        // Clearing isPosting lets onResume call RobotApi again; the dialog is then dismissed and
        // dropped.
        isPosting = false;
        submitButton.setEnabled(true);
        submitButton.setText("发布");
        dismissProgressDialog();
    }


    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
