/*
 * Runs one of two jobs for a FileFragment, picked by kind. Kind 0 hands index to processItem. Any
 * other kind fetches the file list with a blocking execute(), so it belongs off the main thread;
 * it lets the fragment parse and filter the JSON and posts UI follow-ups via runOnUiThread. HTTP
 * failures and exceptions end in the same error dispatch or, with no activity, just clear loading.
 */
package app.audio.ui;

import android.util.Log;

import app.speech.DispatchTask;

import okhttp3.Request;
import okhttp3.Response;

public final class FileListTask implements Runnable {

    public final FileFragment fragment;
    public final int kind;
    public final int index;

    public FileListTask(FileFragment fragment, int index, int kind) {
        super();
        this.kind = kind;
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                fragment.processItem(index);
                break;
            }
            default: {
                try {
                    String baseUrl = FileFragment.buildApiUrl(fragment.deviceAddress);
                    Log.d("FileFragment", "WiFi\u64cd\u4f5cAPI: " + baseUrl);
                    // A null URL counts as empty, so both reach the kind-8 TaskRunnable on the UI
                    // thread; the log above runs before this check.
                    if (baseUrl == null) baseUrl = "";
                    if (baseUrl.isEmpty()) {
                        fragment.getActivity().runOnUiThread(new TaskRunnable(fragment, 8));
                    } else {
                        Request request = new Request.Builder().url(baseUrl).build();
                        Response response = fragment.httpClient.newCall(request).execute();
                        if (response.isSuccessful() && response.body() != null) {
                            String jsonResponse = response.body().string();
                            Log.d("FileFragment", "\u670d\u52a1\u5668\u8fd4\u56de\u6587\u4ef6\u5217\u8868JSON: " + jsonResponse);
                            fragment.parseFileList(jsonResponse);
                            if (!fragment.listFrozen)
                                fragment.applyFilter(fragment.filter);
                            Log.d("FileFragment", "\u83b7\u53d6\u6587\u4ef6\u5217\u8868\u6210\u529f");
                            // Parsing, filtering and onFileListLoaded all run on this worker
                            // thread; only the kind-9 TaskRunnable goes to the UI thread.
                            fragment.onFileListLoaded();
                            fragment.getActivity().runOnUiThread(new TaskRunnable(fragment, 9));
                        } else {
                            int responseCode = response.code();
                            String responseMessage = response.message();
                            response.close();
                            Log.e("FileFragment", "\u83b7\u53d6\u6587\u4ef6\u5217\u8868\u5931\u8d25\uff0c\u54cd\u5e94\u7801: " + responseCode + ", \u54cd\u5e94\u6d88\u606f: " + responseMessage);
                            // Example error text: "HTTP 404 Not Found", sent with index to
                            // DispatchTask.
                            String error = "HTTP " + responseCode + " " + responseMessage;
                            if (fragment.getActivity() == null) fragment.loading = false;
                            else
                                fragment.getActivity().runOnUiThread(new DispatchTask(fragment, index, error, 9));
                        }
                    }
                } catch (Exception e) {
                    Log.e("FileFragment", "\u83b7\u53d6\u6587\u4ef6\u5217\u8868\u5f02\u5e38: " + e.getMessage());
                    // getMessage() may be null, which makes the error null too. This catch is also
                    // reached if getActivity() returns null in the empty-URL or success branches,
                    // and then only loading is reset.
                    String error = e.getMessage();
                    if (fragment.getActivity() == null) fragment.loading = false;
                    else
                        fragment.getActivity().runOnUiThread(new DispatchTask(fragment, index, error, 9));
                }
                break;
            }
        }
    }
}
