/*
 * The tongue-photo camera screen: takes the photo with the system camera into the person's tongue
 * photo file, straightens and shrinks it, and returns the saved photo's path, taken as a tongue
 * photo (this screen recognises nothing in it). The measurement screens read them from its result intent.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelverex.ai.service.HexUtil;

import java.io.File;

public final class TongueCameraActivity extends Activity {
    /** 照片保存路径 */
    public static final String EXTRA_PHOTO_PATH = "image_path";
    public static final String EXTRA_IMAGE_PATH = EXTRA_PHOTO_PATH;
    /** 是否识别为有效舌象 */
    public static final String EXTRA_IS_VALID_TONGUE = "is_valid_tongue";
    /** 拍照的检测人 */
    public static final String EXTRA_PERSON_ID = "person_id";

    private String personId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        personId = getIntent().getStringExtra(EXTRA_PERSON_ID);
        if (savedInstanceState == null) {
            startActivityForResult(HexUtil.createSystemCameraIntent(this, personId), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File photo = HexUtil.getPhotoFile(this, personId);
        if (resultCode != RESULT_OK || !photo.exists() || photo.length() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        HexUtil.processPhoto(this, personId);
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_PHOTO_PATH, photo.getAbsolutePath())
                .putExtra(EXTRA_IS_VALID_TONGUE, true));
        finish();
    }
}
