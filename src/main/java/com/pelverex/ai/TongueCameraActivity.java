/*
 * The tongue-photo camera screen's result keys: the saved photo's path and whether the photo was
 * accepted as a tongue. The measurement screens read them from the camera's result intent.
 */
package com.pelverex.ai;

public final class TongueCameraActivity {
    /** 照片保存路径 */
    public static final String EXTRA_PHOTO_PATH = "image_path";
    public static final String EXTRA_IMAGE_PATH = EXTRA_PHOTO_PATH;
    /** 是否识别为有效舌象 */
    public static final String EXTRA_IS_VALID_TONGUE = "is_valid_tongue";
}
