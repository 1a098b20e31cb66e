/*
 * Saves JPEG images received over BLE to app storage and publishes the newest one. saveImage
 * rejects empty input, then trims and checks the bytes with validateAndFixJpegData. It writes them
 * to a timestamped file under files/images and hands the path and file name to
 * DeviceConnectHandler.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class ImageRecognitionBleHandler {

    public final Context context;

    public final transfer.ChunkBuffer imageBuffer;

    public ImageRecognitionBleHandler(App app) {
        this.context = app.getApplicationContext();
        this.imageBuffer = new transfer.ChunkBuffer();
    }

    public final void saveImage(byte[] imageData) {
        if (imageData.length == 0) {
            Log.e("ImageRecognitionBleHandler", "文件内容为空");
            return;
        }
        byte[] jpegData = imageData.length != 0 ? validateAndFixJpegData(imageData) : null;
        if (jpegData == null || jpegData.length == 0) {
            Log.e("ImageRecognitionBleHandler", "图片数据无效，跳过保存");
            return;
        }
        try {
            // The millisecond timestamp keeps names distinct between saves; two saves in the same
            // millisecond would overwrite one file.
            String fileName = "image_recognition_" + System.currentTimeMillis() + ".jpg";
            File file = new File(this.context.getFilesDir(), "images");
            if (!file.exists()) {
                file.mkdirs();
            }
            File imageFile = new File(file, fileName);
            try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                fileOutputStream.write(jpegData);
            }
            Log.d("ImageRecognitionBleHandler", "图像识别结果保存成功: " + imageFile.getAbsolutePath());
            // The image is published only after the file is written and closed. An IOException
            // skips this step and is only logged.
            DeviceConnectHandler.getInstance().setLatestImage(imageFile.getAbsolutePath(), fileName);
            Log.d("ImageRecognitionBleHandler", "已设置最新图片到ImageCaptureManager: " + imageFile.getAbsolutePath());
        } catch (IOException e) {
            com.baidu.mapapi.map.f_2.s(e, new StringBuilder("保存图像识别结果失败: "), "ImageRecognitionBleHandler");
        }
    }

    // Trims the data to the span between the JPEG start (FF D8) and end (FF D9) markers
    // and returns it only if it decodes to an image with valid dimensions.
    private byte[] validateAndFixJpegData(byte[] imageData) {
        int start;
        int end;
        int i = 0;
        while (true) {
            if (i >= imageData.length - 1) {
                start = -1;
                break;
            }
            // Bytes are masked with 255 because Java bytes are signed. The first FF D8 pair from
            // the front marks the start.
            if ((imageData[i] & 255) == 255 && (imageData[i + 1] & 255) == 216) {
                start = i;
                break;
            }
            i++;
        }
        // Scanning backward finds the last FF D9 pair, and end points at the D9 byte so the copy
        // below keeps it. Example: 00 FF D8 11 FF D9 00 gives start 1 and end 5, which keeps FF D8
        // 11 FF D9.
        int j = imageData.length - 2;
        while (true) {
            if (j < 0) {
                end = -1;
                break;
            }
            if ((imageData[j] & 255) == 255 && (imageData[j + 1] & 255) == 217) {
                end = j + 1;
                break;
            }
            j--;
        }
        // If either marker is missing, the data is left untrimmed but is still tested below.
        if (start >= 0 && end > start) {
            imageData = Arrays.copyOfRange(imageData, start, end + 1);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no bitmap memory is allocated. Undecodable data leaves
        // the dimensions non-positive, and the method returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            return imageData;
        }
        return null;
    }
}
