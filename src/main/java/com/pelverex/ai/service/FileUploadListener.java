/*
 * Told of each file the uploader has put on the server: its URL, the local file name and the whole
 * reply.
 */
package com.pelverex.ai.service;

public interface FileUploadListener {
    void onFileUploaded(String fileUrl, String fileName, String responseBody);
}
