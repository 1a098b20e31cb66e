/*
 * Runs one of three UI actions, chosen by kind. Kind 0 handles the Response passed in for a
 * ReviewCallback. Kind 1 handles an IOException passed in for one. Any other kind loads a list of
 * ChatMessage into a YueyueChatActivity. Because target and payload are cast according to kind, a
 * caller that pairs them wrongly gets a ClassCastException in run. A successful response moves the
 * review to a confirm step: it posts a second form request whose callback is a new ReviewCallback
 * built with 2. Every failure dismisses the progress dialog and restores the submit button.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import app.adapter.ChatAdapter;

import com.pelverex.ai.model.ChatMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class ReviewCallbackRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 are the two review outcomes, and every other value takes
     * the chat-history branch.
     */
    public final int kind;
    /**
     * Cast to ReviewCallback for kinds 0 and 1 and to YueyueChatActivity otherwise, while payload
     * must be the matching Response, IOException or ArrayList of ChatMessage.
     */
    public final Object target;
    public final Object payload;

    public ReviewCallbackRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ReviewCallback reviewCallback = (ReviewCallback) this.target;
                Response response = (Response) this.payload;
                // Only an HTTP success moves on, and any other status falls through to the failure
                // handling below, which puts the status code in the toast.
                if (response.isSuccessful()) {
                    WriteReviewActivity writeReviewActivity = reviewCallback.activity;
                    writeReviewActivity.progressDialog.setMessage("正在确认...");
                    // A null productCode or orderId is sent as an empty field rather than dropped,
                    // so the confirm request always carries both the code and MCode keys.
                    RequestBody build = new FormBody.Builder().add("code", writeReviewActivity.productCode != null ? writeReviewActivity.productCode : "").add("MCode", writeReviewActivity.orderId != null ? writeReviewActivity.orderId : "").build();
                    Request build2 = new Request.Builder().url("https://www.review-portal.example/jy/go/phone.aspx?mbid=11671&ituid=116").post(build).build();
                    Log.d("WriteReviewActivity", "========== 确认评价 11671 ==========");
                    Log.d("WriteReviewActivity", "URL: https://www.review-portal.example/jy/go/phone.aspx?mbid=11671&ituid=116");
                    Log.d("WriteReviewActivity", "code: " + writeReviewActivity.productCode);
                    LogHelper.appendAndLog(new StringBuilder("MCode: "), writeReviewActivity.orderId, "WriteReviewActivity");
                    // Returns without dismissing the progress dialog, because the confirm call
                    // enqueued here is still pending and its own callback handles the outcome.
                    writeReviewActivity.httpClient.newCall(build2).enqueue(new ReviewCallback(writeReviewActivity, 2));
                    return;
                }
                WriteReviewActivity writeReviewActivity2 = reviewCallback.activity;
                WriteReviewActivity.dismissProgress(writeReviewActivity2);
                Toast.makeText(writeReviewActivity2, "提交失败(" + response.code() + ")，请重试", Toast.LENGTH_LONG).show();
                // Re-enabling the button and restoring its label lets the user submit again, and
                // updateSubmitState runs last so any change it makes is not overwritten by these
                // two lines.
                writeReviewActivity2.submitButton.setEnabled(true);
                writeReviewActivity2.submitButton.setText("提交评价");
                writeReviewActivity2.updateSubmitState();
                return;
            case 1:
                ReviewCallback reviewCallback2 = (ReviewCallback) this.target;
                WriteReviewActivity writeReviewActivity3 = reviewCallback2.activity;
                WriteReviewActivity.dismissProgress(writeReviewActivity3);
                // The toast shows the IOException message, since a transport failure has no status
                // code to report.
                Toast.makeText(writeReviewActivity3, "提交失败: " + ((IOException) this.payload).getMessage(), Toast.LENGTH_LONG).show();
                writeReviewActivity3.submitButton.setEnabled(true);
                writeReviewActivity3.submitButton.setText("提交评价");
                writeReviewActivity3.updateSubmitState();
                return;
            default:
                YueyueChatActivity yueyueChatActivity = (YueyueChatActivity) this.target;
                ChatAdapter chatAdapter = yueyueChatActivity.adapter;
                ArrayList arrayList = chatAdapter.messages;
                // Clears and refills the adapter's own list in place instead of replacing it, then
                // notifies the adapter once for the whole change.
                arrayList.clear();
                ArrayList arrayList2 = (ArrayList) this.payload;
                arrayList.addAll(arrayList2);
                chatAdapter.notifyDataSetChanged();
                Iterator it = arrayList2.iterator();
                while (it.hasNext()) {
                    ChatMessage chatMessage = (ChatMessage) it.next();
                    // Adds every non-empty wsId from the loaded history to sentIds, and messages
                    // with a null or empty wsId are skipped.
                    if (chatMessage.getWsId() != null && !chatMessage.getWsId().isEmpty()) {
                        yueyueChatActivity.sentIds.add(chatMessage.getWsId());
                    }
                }
                // Scrolls only after the adapter has been notified, so the last loaded message is
                // the one brought into view.
                yueyueChatActivity.scrollToBottom();
                return;
        }
    }
}
