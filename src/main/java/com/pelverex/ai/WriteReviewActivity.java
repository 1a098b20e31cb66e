/*
 * Collects a product review and posts it: a star rating from 1 to 5, text, and up to nine photos
 * from the camera or the gallery. onCreate reads the product code and order id from the Intent,
 * builds one OkHttpClient with 15 s connect and 30 s read and write timeouts, and sends clicks and
 * text edits to small listener classes keyed by integers. Submission is a chain. uploadImageAt
 * posts one image at a time and hands its position and arguments to PostUploadCallback. Once the
 * index passes the end of the list, it calls submitReview with the text gathered in uploadedUrls.
 * progressDialog must exist before the chain starts.
 */
package com.pelverex.ai;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HistoryAdapter;
import compat.ColorResolver;
import compat.PermissionChecker;
import app.callbacks.BackgroundTask;
import upload.PostUploadCallback;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class WriteReviewActivity extends AppCompatActivity {
    
    /**
     * Ordered from worst to best, one label per star.
     */
    public static final String[] RATING_LABELS = {"非常差", "差", "一般", "好", "非常好"};
    /** 拍照与相册选图所需权限 */
    public static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"};
    
    public EditText reviewInput;
    public TextView countText;
    public TextView ratingText;
    public TextView submitButton;
    /**
     * Filled from star1 to star5 in onCreate; array index i is the same index given to that star's
     * click listener.
     */
    public final ImageView[] starImages = new ImageView[5];
    
    public RecyclerView imageList;
    public HistoryAdapter imageAdapter;
    public OkHttpClient httpClient;
    
    public String productCode;
    public String orderId;
    /**
     * 0 means no star chosen yet; updateSubmitState requires a value above 0.
     */
    public int rating = 0;
    
    public ProgressDialog progressDialog;
    /**
     * Consumed and cleared by the 1001 and 1002 results, and also cleared on any cancelled result.
     */
    public Uri cameraUri;
    public String cameraPath;   // 拍照临时文件路径

    /**
     * Accumulates uploaded image addresses across the upload chain; submitReview receives its
     * whole text once every image has been handled.
     */
    public final StringBuilder uploadedUrls = new StringBuilder();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review);

        // 从 Intent 获取数据
        Intent intent = getIntent();
        productCode = intent.getStringExtra("product_code");
        orderId = intent.getStringExtra("order_id");
        intent.getStringExtra("product_name");
        
        // 初始化 OkHttpClient
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        ImageView backButton = findViewById(R.id.backButton);
        if (backButton != null) {
            // Mode 0 on the back button; the submit button uses mode 1 of the same class.
            backButton.setOnClickListener(new ReviewClickListener(this, 0));
        }
        
        reviewInput = findViewById(R.id.reviewInput);
        countText = findViewById(R.id.countText);
        ratingText = findViewById(R.id.ratingText);
        submitButton = findViewById(R.id.submitButton);
        SwitchCompat anonymousToggle = findViewById(R.id.anonymousToggle);
        
        starImages[0] = findViewById(R.id.star1);
        starImages[1] = findViewById(R.id.star2);
        starImages[2] = findViewById(R.id.star3);
        starImages[3] = findViewById(R.id.star4);
        starImages[4] = findViewById(R.id.star5);
        
        submitButton.setOnClickListener(new ReviewClickListener(this, 1));
        
        for (int i = 0; i < 5; i++) {
            // Each star gets its own index, so one listener class can tell which star was tapped;
            // 2 selects its action.
            starImages[i].setOnClickListener(new IndexedClickListener(i, 2, this));
        }
        
        // Edits to the review text are reported to TextChangeWatcher in mode 4.
        reviewInput.addTextChangedListener(new ActivityTextWatcher(this, 4));
        
        imageList = findViewById(R.id.imageList);
        // Four image tiles per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        imageList.setLayoutManager(gridLayoutManager);
        imageAdapter = new HistoryAdapter();
        // ReviewCallback mode 0 receives the adapter's image events; mode 1 handles the final
        // submit response.
        imageAdapter.connectionStates = new ReviewCallback(this, 0);
        imageList.setAdapter(imageAdapter);
    }
    
    /**
     * 检查权限
     */
    public final boolean checkPermissions(String[] permissions) {
        // Privacy consent comes before any permission check. Without it, the consent dialog is
        // shown and false is returned, so the caller stops and the user must start the action
        // again.
        if (!App.getInstance().isPrivacyPolicyAgreed()) {
            App.getInstance().showPrivacyConsentDialog(this, 
                new BackgroundTask(10), 
                new UiTaskRunnable2(this, 13)
            );
            return false;
        }
        // A single missing permission requests the whole array again with code 2000 and returns
        // false. onRequestPermissionsResult only shows a toast, so the action never resumes by
        // itself.
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(this, permission) 
                != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showPermissionRationale(this, permissions, 2000, null);
                return false;
            }
        }
        // Reached only when consent exists and every permission is granted; an empty array also
        // returns true.
        return true;
    }
    
    /**
     * 打开相册选择多张图片
     */
    public final void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        // With multi-select, picks arrive either as ClipData or as one getData Uri under request
        // 1003.
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(galleryIntent, "选择图片"), 1003);
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 取消/失败：删除临时文件
        if (resultCode != RESULT_OK) {
            if (cameraPath != null) {
                File file = new File(cameraPath);
                if (file.exists()) {
                    file.delete();
                }
            }
            cameraUri = null; cameraPath = null;
            return;
        }

        switch (requestCode) {
            case 1001: // 拍照结果加入图片列表
                // The scanner broadcast announces the new photo. The Uri is appended only while
                // fewer than 9 images are held, so a tenth photo is dropped without notice, but
                // cameraUri is cleared either way.
                if (cameraUri != null) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraUri));
                    HistoryAdapter a2 = imageAdapter;
                    Uri u = cameraUri;
                    ArrayList cur = a2.items;
                    if (cur.size() < 9) {
                        cur.add(u);
                        a2.notifyDataSetChanged();
                    }
                    cameraUri = null;
                }
                break;

            // Replaces the adapter's headerUri instead of appending, so the 9-image limit does not
            // apply.
            case 1002: { // 拍照结果设为头部图片
                if (cameraUri != null) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraUri));
                    HistoryAdapter a2 = imageAdapter;
                    a2.headerUri = cameraUri;
                    a2.notifyDataSetChanged();
                    cameraUri = null;
                }
            }
            break;
            
        case 1003:
            if (data != null) {
                // Each picked Uri is checked against the limit in turn. For example, with 7 images
                // held and 4 picked, the first 2 are added and the other 2 are ignored.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        if (uri != null) {
                            HistoryAdapter adapter = imageAdapter;
                            ArrayList current = adapter.items;
                            if (current.size() < 9) {
                                current.add(uri);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if (data.getData() != null) {
                    Uri uri = data.getData();
                    HistoryAdapter adapter = imageAdapter;
                    ArrayList current = adapter.items;
                    if (current.size() < 9) {
                        current.add(uri);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2000 matches the request made in checkPermissions; grant results are not inspected, and
        // the user simply repeats the tap.
        if (requestCode == 2000) {
            Toast.makeText(this, "请重新点击操作", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 更新提交按钮状态
     */
    public final void updateSubmitState() {
        String reviewText = reviewInput.getText().toString().trim();
        // Needs a chosen star and at least 5 characters after trimming. For example, "  好吃好吃  "
        // trims to 4 characters and keeps the inactive style.
        boolean canSubmit = rating > 0 && reviewText.length() >= 5;
        
        if (canSubmit) {
            submitButton.setBackgroundResource(R.drawable.nav_pill);
            submitButton.setTextColor(ColorResolver.getColor(this, R.color.design_default_color_primary));
        } else {
            submitButton.setBackgroundResource(R.drawable.bg_uast3);
            submitButton.setTextColor(ColorResolver.getColor(this, R.color.design_default_color_primary_dark));
        }
        // 按钮始终保持可点击
        submitButton.setEnabled(true);
    }
    
    /**
     * 依次上传图片，全部完成后提交评价
     */
    public final void uploadImageAt(int index, String itsid, String buyerSay, ArrayList images) {
        // End of the chain. An index past the end, including index 0 on an empty list, submits
        // whatever uploadedUrls holds.
        if (index >= images.size()) {
            // 所有图片上传完成
            String urls = uploadedUrls.toString();
            Log.d("WriteReviewActivity", "全部图片上传完成，URL列表: " + urls);
            
            // Assumes progressDialog was created before the chain started; this line runs on every
            // submission.
            progressDialog.setMessage("正在提交评价...");
            submitReview(itsid, buyerSay, urls);
            return;
        }
        
        Uri imageUri = (Uri) images.get(index);
        Log.d("WriteReviewActivity", "上传图片(" + (index + 1) + "/" + images.size() + "): " + imageUri);
        
        try {
            // 读取图片数据
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            // An unreadable image is skipped by moving on to the next index, so it adds nothing to
            // uploadedUrls.
            if (inputStream == null) {
                Log.e("WriteReviewActivity", "无法读取图片: " + imageUri);
                uploadImageAt(index + 1, itsid, buyerSay, images);
                return;
            }
            
            // The whole image is buffered in memory, 4096 bytes per read, before the request body
            // is built.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];
            int len;
            while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byte[] imageData = byteArrayOutputStream.toByteArray();
            inputStream.close();
            
            // 生成文件名
            String fileName = "review_" + System.currentTimeMillis() + "_" + index + ".jpg";
            // Plain concatenation, so phoneGoUrl must already end where query parameters can
            // follow.
            String uploadUrl = AppConstants.phoneGoUrl + "mbid=11635&itsid=" + itsid;
            
            // 构建 multipart 请求
            MediaType mediaType = MediaType.parse("image/jpeg");
            // Always declared as image/jpeg, whatever format the picked file really has.
            RequestBody fileBody = RequestBody.create(imageData, mediaType);
            
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName, fileBody)
                    .addFormDataPart("filepath", "images\\review")
                    .build();
            
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody)
                    .build();
            
            // 使用 OkHttpClient 发送请求
            httpClient.newCall(request).enqueue(new PostUploadCallback(this, index, itsid, buyerSay, images));
            
        } catch (Exception e) {
            // Any exception while reading or building the request skips that image, just like an
            // unreadable stream.
            Log.e("WriteReviewActivity", "读取图片异常: " + e.getMessage());
            uploadImageAt(index + 1, itsid, buyerSay, images);
        }
    }
    
    
    /**
     * 提交评价（表单 POST）
     */
    public final void submitReview(String itsid, String buyerSay, String imageNames) {
        String url = "https://www.shop-app.example/jy/go/phone.aspx?mbid=11666&ituid=116&itsid=" + itsid;

        // 头像：优先使用本地缓存文件，否则使用服务器上的头像地址
        File cachedFile = new File(getFilesDir(), "avatar_local.jpg");
        String localAvatarPath = "";
        // The local cache file wins, and its absolute device path is sent as UserImg. Otherwise a
        // stored file name becomes a server address.
        if (cachedFile.exists()) {
            localAvatarPath = cachedFile.getAbsolutePath();
        } else {
            String avatarPath = getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("userAvatar", "");
            // An empty stored name, or the cache file's own name, leaves UserImg empty. A stored
            // "a.jpg" yields the avatar folder address ending in a.jpg.
            if (!avatarPath.isEmpty() && !"avatar_local.jpg".equals(avatarPath)) {
                localAvatarPath = "https://www.shop-app.example/jy/wxuser/116/images/avatar/" + avatarPath;
            }
        }

        FormBody requestBody = new FormBody.Builder()
                .add("code", productCode == null ? "" : productCode)
                .add("MCode", orderId == null ? "" : orderId)
                .add("BuyerSay", buyerSay)
                .add("Mscore", String.valueOf(rating))
                .add("BuyerImg", imageNames != null ? imageNames : "")
                .add("UserImg", localAvatarPath != null ? localAvatarPath : "")
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // 日志
        String urls = imageNames != null ? imageNames : "";
        String avatarFile = localAvatarPath != null ? localAvatarPath : "";

        Log.d("WriteReviewActivity", "========== 提交评价 ==========");
        Log.d("WriteReviewActivity", "URL: " + url);
        Log.d("WriteReviewActivity", "code: " + productCode);
        Log.d("WriteReviewActivity", "MCode: " + orderId);
        Log.d("WriteReviewActivity", "BuyerSay: " + buyerSay);
        Log.d("WriteReviewActivity", "Mscore: " + rating);
        Log.d("WriteReviewActivity", "BuyerImg: " + urls);
        Log.d("WriteReviewActivity", "UserImg: " + avatarFile);
        Log.d("WriteReviewActivity", "itsid: " + itsid);

        // ReviewCallback mode 1 handles the response to this final post.
        httpClient.newCall(request).enqueue(new ReviewCallback(this, 1));
    }

    /**
     * Static, so callbacks holding the activity can close the dialog. The null and isShowing
     * checks make a second call do nothing.
     */
    public static void dismissProgress(WriteReviewActivity activity) {
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
    }
}
