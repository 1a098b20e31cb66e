/*
 * Shows the user's name, phone and avatar from shared preferences and lets the user replace the
 * avatar. onCreate sets up prefs, the HTTP client and avatarFile, and the other methods rely on it
 * having run. A picked image (request code 100) is shown at once, scaled down, written to
 * avatarFile and recorded in prefs. It is then encoded again and uploaded as a multipart form,
 * with the reply going to UserProfileCallback. On start, a local avatar file takes priority over
 * the stored avatar name, which is otherwise turned into a server address.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import util.Closeables;

public class UserProfileActivity extends AppCompatActivity {
    public static final int INITIAL_STATE = 0;

    public static final int DEFAULT_RESULT = 0;
    private static final String TAG = "UserProfileActivity";
    public SharedPreferences prefs;
    public TextView nameView;
    public TextView phoneView;
    public OkHttpClient httpClient;
    public ImageView avatarView;
    public LinearLayout identityRow;
    public LinearLayout cityRow;
    /**
     * A fixed file in app storage, set in onCreate. Both the save after picking and the startup
     * load use it.
     */
    public File avatarFile;

    /**
     * Decodes in two passes. The first reads only the dimensions, and the second decodes with a
     * power-of-two sample size so neither side exceeds 512 pixels. The stream is opened twice
     * because the first pass consumes it.
     */
    public final Bitmap getCompressedBitmap(Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream inputStream = getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            Closeables.closeQuietly(inputStream);
        }

        int maxSize = 512;
        int inSampleSize = 1;
        // Example: a 3000x2000 image divides to 1500, then 750, then 375x250 at inSampleSize 8,
        // which ends the loop.
        while (options.outWidth / inSampleSize > maxSize || options.outHeight / inSampleSize > maxSize) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        inputStream = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            Closeables.closeQuietly(inputStream);
        }
    }

    /**
     * Writes a JPEG at quality 90, replacing any earlier file. An IO failure is only logged, so
     * the caller continues and still stores the pref.
     */
    public final void saveAvatarLocally(Bitmap bitmap) {
        try (FileOutputStream fos = new FileOutputStream(avatarFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            Log.d(TAG, "头像已保存到本地: " + avatarFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "保存本地头像失败: " + e.getMessage());
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with a successful result and non-null data is handled. Every other
        // result is ignored after the super call.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            Log.d(TAG, "选中图片: uri=" + uri);
            if (uri != null) {
                // Glide shows the picked image right away, whether or not compression, saving or
                // upload later succeed.
                Glide.with(this).load(uri).circleCrop().into(avatarView);
                try {
                    Bitmap bitmap = getCompressedBitmap(uri);
                    if (bitmap == null) {
                        Log.e(TAG, "getCompressedBitmap 返回 null");
                        Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.d(TAG, "图片压缩成功: " + bitmap.getWidth() + "x" + bitmap.getHeight());

                    saveAvatarLocally(bitmap);
                    // The pref stores the local file name, not an address. onCreate uses
                    // avatarFile first whenever it exists.
                    prefs.edit().putString(AppConstants.userAvatarKey, "avatar_local.jpg").apply();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The upload uses a second JPEG encoding at quality 80, separate from the
                    // quality-90 file on disk. The bitmap is recycled right after this, so it must
                    // not be used further down.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] imageBytes = baos.toByteArray();
                    bitmap.recycle();
                    Log.d(TAG, "JPEG压缩后大小: " + imageBytes.length / 1024 + "KB");

                    String itsid = App.getInstance().getItsid();
                    // The session id itself is kept out of the log
                    Log.d(TAG, "当前itsid: " + (itsid == null || itsid.isEmpty() ? itsid : "***"));
                    // Without a session id the upload is skipped after the local save, so the new
                    // avatar exists only on this device.
                    if (itsid == null || itsid.isEmpty()) {
                        Log.e(TAG, "itsid为空");
                        return;
                    }

                    String url = AppConstants.phoneGoUrl + "mbid=11635&itsid=" + itsid;
                    Log.d(TAG, "上传头像URL: " + AppConstants.phoneGoUrl + "mbid=11635&itsid=***");

                    RequestBody photoFile = RequestBody.create(imageBytes, MediaType.parse("image/jpeg"));
                    // The form sends the JPEG as part "file" named avatar.jpg, plus a "filepath"
                    // field holding a backslash-separated folder.
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", "avatar.jpg", photoFile)
                            .addFormDataPart("filepath", "images\\avatar")
                            .build();

                    Request req = new Request.Builder().url(url).post(requestBody).build();
                    Log.d(TAG, "开始发送头像上传请求...");
                    Toast.makeText(this, "正在上传头像...", Toast.LENGTH_SHORT).show();

                    // The call runs asynchronously, and UserProfileCallback with code 0 receives
                    // the response on an OkHttp background thread.
                    httpClient.newCall(req).enqueue(new UserProfileCallback(this, 0));
                } catch (Exception e) {
                    Log.e(TAG, "处理图片失败", e);
                    Toast.makeText(this, "处理图片失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // These three must be set first, because the listeners and onActivityResult use prefs,
        // httpClient and avatarFile.
        prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        httpClient = new OkHttpClient();
        avatarFile = new File(getFilesDir(), "avatar_local.jpg");

        ImageView ivBack = findViewById(R.id.ivBack);
        if (ivBack != null) {
            // Each listener gets a distinct code from 0 to 5, and UserProfileClickListener picks
            // its action by that code. Views missing from the layout are skipped rather than
            // causing a failure.
            ivBack.setOnClickListener(new UserProfileClickListener(this, 0));
        }

        avatarView = findViewById(R.id.ivAvatar);
        ImageView ivAvatarEdit = findViewById(R.id.ivAvatarEdit);
        nameView = findViewById(R.id.tvName);
        phoneView = findViewById(R.id.tvPhone);
        identityRow = findViewById(R.id.rowIdentity);
        cityRow = findViewById(R.id.rowCity);
        LinearLayout hospitalRow = findViewById(R.id.rowHospital);

        if (ivAvatarEdit != null) {
            ivAvatarEdit.setOnClickListener(new UserProfileClickListener(this, 1));
        }
        if (avatarView != null) {
            avatarView.setOnClickListener(new UserProfileClickListener(this, 2));
        }
        if (identityRow != null) {
            identityRow.setOnClickListener(new UserProfileClickListener(this, 3));
        }
        if (cityRow != null) {
            cityRow.setOnClickListener(new UserProfileClickListener(this, 4));
        }
        if (hospitalRow != null) {
            hospitalRow.setOnClickListener(new UserProfileClickListener(this, 5));
        }

        String name = prefs.getString(AppConstants.userNameKey, "");
        String phone = prefs.getString(AppConstants.userPhoneKey, "");
        if (nameView != null) {
            // Empty stored values show placeholder text instead of a blank field.
            nameView.setText(name.isEmpty() ? "未设置" : name);
        }
        if (phoneView != null) {
            phoneView.setText(phone.isEmpty() ? "未绑定" : phone);
        }

        String avatarUrl = prefs.getString(AppConstants.userAvatarKey, "");
        Log.d(TAG, "loadLocalAvatar, avatarUrl=" + avatarUrl);
        // The local file wins. Memory and disk caches are bypassed so that a newly saved file at
        // the same path is not masked by an older cached image.
        if (avatarFile.exists()) {
            Log.d(TAG, "从本地加载头像: " + avatarFile.getAbsolutePath());
            Glide.with(this)
                    .load(avatarFile)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.ic_avatar_placeholder)
                    .error(R.drawable.ic_avatar_placeholder)
                    .circleCrop()
                    .into(avatarView);
        } else if (!avatarUrl.isEmpty()) {
            // A stored value that is not already an http address is treated as a file name and
            // appended to a fixed server avatar folder.
            if (!avatarUrl.startsWith("http")) {
                avatarUrl = "https://www.appserver.example/jy/wxuser/116/images/avatar/" + avatarUrl;
            }
            Log.d(TAG, "从服务器加载头像: " + avatarUrl);
            Glide.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_avatar_placeholder)
                    .error(R.drawable.ic_avatar_placeholder)
                    .circleCrop()
                    .into(avatarView);
        }
    }
}
