/*
 * Runs one deferred action chosen by an integer task type, carrying its inputs in five untyped
 * fields that each case casts to the types it expects. A caller builds an instance with one of the
 * constructors and hands it to a thread, handler or runOnUiThread, and run() then switches on the
 * type. Some cases touch views directly, so they rely on already running on the UI thread. Others
 * do blocking work, such as push sending, word lookup or HTTP, and pass results back through
 * runOnUiThread, a Handler or a callback. Any type without its own case, including 11, falls
 * through to the thumbnail loader.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelverex.ai.fragment.FileItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.ImageCache;
import com.pelverex.ai.service.ResultCacheManager;
import com.pelverex.ai.service.ServiceTask;
import com.pelverex.ai.service.TextCallback;
import com.pelverex.ai.service.TopicOutlineNode;
import com.pelverex.ai.service.TransferState;

import app.adapter.OnlineUserAdapter;
import app.dispatch.TaskDispatcher;
import app.audio.ui.FileFragment;
import L4.ComponentHolder;
import app.media2.PositionedInput;
import app.receiver.TaskRunnable;
import transcript.TranscriptResult;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

// Runs one of several deferred tasks, selected by taskType.
public final class ActionRunnable2 implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 10 have their own cases, and every other value runs
     * the default thumbnail branch.
     */
    public final int taskType;
    /**
     * Usually the object the action works on: an activity, a callback holding one, a dispatcher, a
     * Handler or a FileFragment. Its real type depends entirely on taskType, so a mismatch only shows
     * up as a ClassCastException inside run().
     */
    public final Object target;
    /**
     * Fourth payload slot. Depending on the case it holds a node, a holder, a string, an adapter,
     * a dialog, a JSON object, a callback, a PositionedInput or a FileItem.
     */
    public final Object extra;
    /**
     * First payload slot. It is typed Serializable so that the online-user list in cases 4 and 5
     * fits alongside the String that most cases store here.
     */
    public final Serializable firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * Fixes the type to 11, which only the default branch handles. The string str2 goes to
     * secondArg and the imageView to thirdArg, which matches the order the default branch reads
     * them back.
     */
    public ActionRunnable2(FileFragment fileApi, FileItem fileItem, String str, ImageView imageView, String str2) {
        this.taskType = 11;
        this.target = fileApi;
        this.extra = fileItem;
        this.firstArg = str;
        this.thirdArg = imageView;
        this.secondArg = str2;
    }

    /**
     * General constructor for any case whose first payload is Serializable. Arguments are stored
     * unchanged, and no check ties taskType to the argument types.
     */
    public ActionRunnable2(Object target, Object extra, Serializable firstArg, Object secondArg, Object thirdArg, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.extra = extra;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    /**
     * Constructor for cases that carry three strings. Note that extra comes after the strings
     * here, while in the general constructor it comes before them.
     */
    public ActionRunnable2(Object target, String str, String str2, String str3, Object extra, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.firstArg = str;
        this.secondArg = str2;
        this.thirdArg = str3;
        this.extra = extra;
    }

    /**
     * Fixes the type to 10, the word-lookup case. The Handler becomes the target so that case 10
     * can post its result or error back through it.
     */
    public ActionRunnable2(String str, String str2, String str3, Handler handler, PositionedInput positionedInput) {
        this.taskType = 10;
        this.firstArg = str;
        this.secondArg = str2;
        this.thirdArg = str3;
        this.target = handler;
        this.extra = positionedInput;
    }

    @Override
    public final void run() {
        // Holds the cache JSON built in case 1, or its fallback when building fails.
        String str;
        // Local copies of the fields, so each case can cast the slot it needs without repeating
        // the field access.
        Serializable serializable = this.firstArg;
        Object obj = this.target;
        Object obj2 = this.secondArg;
        Object obj3 = this.thirdArg;
        Object obj4 = this.extra;
        switch (this.taskType) {
            case 0:
                CombinedResultActivity combinedResultActivity = (CombinedResultActivity) obj;
                Pattern pattern = CombinedResultActivity.speakerTagPattern;
                // Skips the update when no node was supplied or the activity is already finishing
                // or destroyed, so results that arrive late never touch a dead screen.
                if (((TopicOutlineNode) obj4) != null && !combinedResultActivity.isFinishing() && !combinedResultActivity.isDestroyed()) {
                    String str2 = (String) serializable;
                    // The summary is applied only when it is non-empty. Clearing both flags only
                    // then means the activity still treats the summary as pending after an empty
                    // result.
                    if (str2 != null && !str2.isEmpty()) {
                        combinedResultActivity.formattedSummaryMarkdown = str2;
                        combinedResultActivity.isFormattingSummary = false;
                        combinedResultActivity.isTranscriptPending = false;
                    }
                    String str3 = (String) obj3;
                    if (str3 != null && !str3.isEmpty()) {
                        combinedResultActivity.title = str3;
                    }
                    String str4 = (String) obj2;
                    // The mind-map JSON is taken only if the activity has none yet, so the first
                    // non-empty value wins and later ones are ignored.
                    if (str4 != null && !str4.isEmpty()) {
                        String str5 = combinedResultActivity.mindmapJson;
                        if (str5 == null || str5.isEmpty()) {
                            combinedResultActivity.mindmapJson = str4;
                        }
                    }
                    // Only the view that is currently showing is redrawn: mode 2 refreshes the
                    // summary and mode 3 refreshes the mind map. Other modes keep the new data
                    // until they are shown.
                    int i = combinedResultActivity.viewMode;
                    if (i == 2) {
                        combinedResultActivity.showSummaryView();
                    } else if (i == 3) {
                        combinedResultActivity.showMindmapView();
                    }
                    return;
                }
                return;
            case 1:
                SummaryCallback summaryCallback = (SummaryCallback) obj;
                Pattern pattern2 = CombinedResultActivity.speakerTagPattern;
                CombinedResultActivity combinedResultActivity2 = summaryCallback.activity;
                ComponentHolder playbackHolder = (ComponentHolder) obj4;
                try {
                    // Builds a trimmed cache document of the form
                    // {"data":{"transcription":{"sentences":[...]},"summarization":...}} from the
                    // holder's segment list and summary text.
                    String str6 = (String) playbackHolder.tertiary;
                    TranscriptResult segmentListHolder = (TranscriptResult) playbackHolder.secondary;
                    JsonObject jsonObject = new JsonObject();
                    JsonObject jsonObject2 = new JsonObject();
                    // If the segment list or its items are missing, the "transcription" key is
                    // left out entirely rather than written as an empty array.
                    if (!(segmentListHolder == null || segmentListHolder.sentences == null)) {
                        JsonObject jsonObject3 = new JsonObject();
                        JsonArray jsonArray = new JsonArray();
                        Iterator it = segmentListHolder.sentences.iterator();
                        while (it.hasNext()) {
                            TransferState transferState = (TransferState) it.next();
                            // Each non-null segment becomes one sentence holding a single word
                            // entry. The segment's name maps to speakerId, path to text, startTime
                            // to start and elapsed to end, and a null string becomes "".
                            if (transferState != null) {
                                JsonObject jsonObject4 = new JsonObject();
                                String str7 = transferState.name;
                                if (str7 == null) {
                                    str7 = "";
                                }
                                jsonObject4.addProperty("speakerId", str7);
                                JsonObject jsonObject5 = new JsonObject();
                                String str8 = transferState.path;
                                if (str8 == null) {
                                    str8 = "";
                                }
                                jsonObject5.addProperty("text", str8);
                                jsonObject5.addProperty("start", Long.valueOf(transferState.startTime));
                                jsonObject5.addProperty("end", Long.valueOf(transferState.elapsed));
                                JsonArray jsonArray2 = new JsonArray();
                                jsonArray2.add(jsonObject5);
                                jsonObject4.add("words", jsonArray2);
                                jsonArray.add(jsonObject4);
                            }
                        }
                        jsonObject3.add("sentences", jsonArray);
                        jsonObject2.add("transcription", jsonObject3);
                    }
                    // An empty or null summary adds no "summarization" key.
                    if (str6 != null) {
                        if (!str6.isEmpty()) {
                            jsonObject2.addProperty("summarization", str6);
                        }
                    }
                    jsonObject.add("data", jsonObject2);
                    str = new Gson().toJson(jsonObject);
                } catch (Throwable th) {
                    Log.w("CombinedResultActivity", "\u6784\u5efa\u7cbe\u7b80\u7f13\u5b58\u5931\u8d25\uff0c\u9000\u56de\u539f\u59cbJSON: " + th.getMessage());
                    str = (String) playbackHolder.quaternary;
                }
                // The result is saved under the first, second and third arguments before the
                // category is looked up. That order makes the lookup below read the map that
                // already contains this entry.
                combinedResultActivity2.cacheManager.saveResult((String) serializable, (String) obj2, str, (String) obj3);
                ResultCacheManager resultCacheManager = combinedResultActivity2.cacheManager;
                String str9 = (String) serializable;
                // The category comes from the cache entry keyed by the first argument. A null key,
                // or no entry for the key, gives "".
                if (str9 == null) {
                    str9 = "";
                } else {
                    TopicOutlineNode topicOutlineNode = (TopicOutlineNode) resultCacheManager.loadCacheMap().get(str9);
                    if (topicOutlineNode != null) {
                        str9 = topicOutlineNode.category;
                    } else {
                        str9 = "";
                    }
                }
                // The category and holder are passed to a type-17 TaskRunnable on the UI thread,
                // which is the only way this background case hands its result back.
                combinedResultActivity2.runOnUiThread(new TaskRunnable(17, summaryCallback, str9, playbackHolder));
                return;
            case 2:
                // The detector, or the analyser's blood-pressure screen, whose device callback
                // replaces the detector's while it is shown.
                Activity errorOwner = (Activity) obj;
                int i2 = HealthDetectorActivity.DEFAULT_STATE;
                // Only a live screen may launch the error page; a finishing or destroyed activity
                // drops the event.
                if (!errorOwner.isFinishing() && !errorOwner.isDestroyed()) {
                    Activity currentActivity = App.getInstance().getCurrentActivity();
                    // If one of the three strip-test screens is in front, it is finished first so
                    // that it does not stay under the error page.
                    if ((currentActivity instanceof BloodSugarActivity) || (currentActivity instanceof UrineAnalyzerActivity) || (currentActivity instanceof BloodLipidActivity)) {
                        currentActivity.finish();
                    }
                    // The four strings are passed as extras under the keys desc, suggestion, check
                    // and stripName, in that order from firstArg to extra.
                    Intent intent = new Intent(errorOwner, ErrorActivity.class);
                    intent.putExtra("desc", (String) serializable);
                    intent.putExtra("suggestion", (String) obj2);
                    intent.putExtra("check", (String) obj3);
                    intent.putExtra("stripName", (String) obj4);
                    intent.setFlags(603979776);
                    errorOwner.startActivity(intent);
                    return;
                }
                return;
            case 3:
                // Fills the three detail fields from the three string slots and picks one of two
                // fixed prompt texts.
                RefundDetailActivity refundDetailActivity = ((RefundCancelCallback) obj).activity;
                refundDetailActivity.fieldView1.setText((String) serializable);
                refundDetailActivity.fieldView2.setText((String) obj2);
                refundDetailActivity.fieldView3.setText((String) obj3);
                // The longer of the two prompts is used only when extra equals "1"; any other
                // value, including null, picks the shorter one.
                refundDetailActivity.expressNoView.setText("1".equals((String) obj4) ? "\u8bf7\u5c06\u5546\u54c1\u5bc4\u56de\u4ee5\u4e0b\u5730\u5740\uff08\u5e73\u53f0\u603b\u90e8\uff09" : "\u8bf7\u5c06\u5546\u54c1\u5bc4\u56de\u4ee5\u4e0b\u5730\u5740");
                refundDetailActivity.emptyView.setVisibility(View.VISIBLE);
                return;
            case 4:
                SimultaneousInterpretationActivity simultaneousInterpretationActivity = (SimultaneousInterpretationActivity) obj;
                int i3 = SimultaneousInterpretationActivity.INIT_VALUE;
                OnlineUserAdapter onlineUserAdapter = (OnlineUserAdapter) obj4;
                // The adapter takes this list directly, without copying it, and
                // notifyDataSetChanged makes the list view reload it.
                ArrayList arrayList = (ArrayList) serializable;
                onlineUserAdapter.items = arrayList;
                onlineUserAdapter.notifyDataSetChanged();
                // The count label is the list size followed by a fixed suffix. An empty list still
                // shows a count of 0 before the status view is switched.
                String size = arrayList.size() + " \u4eba\u5728\u7ebf";
                ((TextView) obj2).setText(size);
                View view = (View) obj3;
                ListView listView = (ListView) view.findViewById(R.id.si_list_view);
                // With no users online, the activity's helper switches to the status view and the
                // height is not recomputed.
                if (arrayList.isEmpty()) {
                    Log.d("SimultaneousInterpretationActivity", "\u5f53\u524d\u6ca1\u6709\u597d\u53cb");
                    SimultaneousInterpretationActivity.showFriendListState(view, false);
                    return;
                }
                View findViewById = view.findViewById(R.id.si_empty_layout);
                if (findViewById != null) {
                    findViewById.setVisibility(View.GONE);
                }
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }
                // The list height grows with the number of rows and is kept between 120dp and
                // 320dp. Each row is 64dp, with 12dp of padding and 6dp between rows.
                int size2 = arrayList.size();
                if (listView != null) {
                    float f = simultaneousInterpretationActivity.getResources().getDisplayMetrics().density;
                    int round = Math.round(64.0f * f);
                    int round2 = Math.round(6.0f * f);
                    int round3 = Math.round(12.0f * f);
                    int round4 = Math.round(f * 120.0f);
                    int round5 = Math.round(f * 320.0f);
                    // Example at density 2 with 3 users: 128×3 + 24 + 2×12 = 432px, which lies
                    // within 240 to 640 and is kept. One user gives 152px, which is raised to
                    // 240px. Six users give 852px, which is capped at 640px.
                    int i4 = (round * size2) + (round3 + (Math.max(0, size2 - 1) * round2));
                    int min = Math.max(round4, Math.min(i4, round5));
                    ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                    layoutParams.height = min;
                    listView.setLayoutParams(layoutParams);
                    return;
                }
                return;
            case 5:
                // Same behaviour as case 4, but for the two-person talk screen and its own status
                // helper.
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) obj;
                int i5 = SpeakDoubleActivity.UNSET_VALUE;
                OnlineUserAdapter onlineUserAdapter2 = (OnlineUserAdapter) obj4;
                ArrayList arrayList2 = (ArrayList) serializable;
                onlineUserAdapter2.items = arrayList2;
                onlineUserAdapter2.notifyDataSetChanged();
                String valueOf = String.valueOf(arrayList2.size() + " \u4eba\u5728\u7ebf");
                ((TextView) obj2).setText(valueOf);
                View view2 = (View) obj3;
                ListView listView2 = (ListView) view2.findViewById(R.id.listViewFriends);
                if (arrayList2.isEmpty()) {
                    Log.d("SpeakDoubleActivity", "\u5f53\u524d\u6ca1\u6709\u597d\u53cb");
                    SpeakDoubleActivity.updateFriendStatusView(view2, false);
                    return;
                }
                View findViewById2 = view2.findViewById(R.id.textFriendStatus);
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.GONE);
                }
                if (listView2 != null) {
                    listView2.setVisibility(View.VISIBLE);
                }
                int size3 = arrayList2.size();
                if (listView2 != null) {
                    float f2 = speakDoubleActivity.getResources().getDisplayMetrics().density;
                    int round6 = Math.round(64.0f * f2);
                    int round7 = Math.round(6.0f * f2);
                    int round8 = Math.round(12.0f * f2);
                    int round9 = Math.round(120.0f * f2);
                    int round10 = Math.round(f2 * 320.0f);
                    // Uses the same formula as case 4: row height times count, plus padding and
                    // gaps, kept between the 120dp minimum and the 320dp maximum.
                    int i6 = (round6 * size3) + (round8 + (Math.max(0, size3 - 1) * round7));
                    int min2 = Math.max(round9, Math.min(i6, round10));
                    ViewGroup.LayoutParams layoutParams2 = listView2.getLayoutParams();
                    layoutParams2.height = min2;
                    listView2.setLayoutParams(layoutParams2);
                    return;
                }
                return;
            case 6:
                // Runs after the room-status check failed. The failure text in firstArg is only
                // logged, and a new room is created with the second and third strings and the
                // dialog.
                SpeakCallback speakCallback = (SpeakCallback) obj;
                Log.d("SpeakDoubleActivity", "\u68c0\u67e5\u623f\u95f4\u72b6\u6001\u5931\u8d25: " + ((String) serializable) + "\uff0c\u521b\u5efa\u65b0\u623f\u95f4");
                SpeakDoubleActivity.createRoom(speakCallback.activity, (String) obj2, (String) obj3, (AlertDialog) obj4);
                return;
            case 7:
                SpeakCallback speakCallback2 = (SpeakCallback) obj;
                // A missing or empty roomId in the status response means the user is in no room.
                String optString = ((JSONObject) obj4).optString("roomId", "");
                boolean isEmpty = optString.isEmpty();
                SpeakDoubleActivity speakDoubleActivity2 = speakCallback2.activity;
                String str10 = (String) serializable;
                AlertDialog alertDialog = (AlertDialog) obj3;
                // When already in a room, the order matters: roomId is stored before the socket
                // connects and subscribes, and the invite is sent only after that.
                if (!isEmpty) {
                    Log.d("SpeakDoubleActivity", "\u7528\u6237\u5df2\u5728\u623f\u95f4\u4e2d: " + optString);
                    speakDoubleActivity2.roomId = optString;
                    speakDoubleActivity2.connectRoomWebSocket();
                    speakDoubleActivity2.subscribeRoom(optString);
                    speakDoubleActivity2.sendCallInvite(str10, alertDialog);
                    return;
                }
                Log.d("SpeakDoubleActivity", "\u7528\u6237\u4e0d\u5728\u4efb\u4f55\u623f\u95f4\u4e2d\uff0c\u521b\u5efa\u65b0\u623f\u95f4");
                // When in no room, a new room is created from the peer string, the secondArg
                // string and the dialog.
                SpeakDoubleActivity.createRoom(speakDoubleActivity2, str10, (String) obj2, alertDialog);
                return;
            case 8:
                TaskDispatcher taskDispatcher = (TaskDispatcher) obj;
                // Passes the four strings to App through the dispatcher's target, which must be
                // the App instance.
                App.callShowGlobalInvitationDialog((App) taskDispatcher.target, (String) serializable, (String) obj2, (String) obj3, (String) obj4);
                return;
            case 9:
                String str11 = (String) serializable;
                String str12 = (String) obj2;
                String str13 = (String) obj3;
                TextCallback textCallback = (TextCallback) obj4;
                // deviceToken is set before the builder runs, so it stays null here if
                // getDeviceToken returns null. In that case the inviter id gets a time-based
                // suffix, but the payload and sendPush still receive the null token.
                String deviceToken;
                String sb3;
                try {
                    deviceToken = App.getInstance().getDeviceToken();
                    StringBuilder sb = new StringBuilder("user_");
                    String userSuffix = deviceToken;
                    if (deviceToken == null) {
                        userSuffix = "unknown_" + System.currentTimeMillis();
                    }
                    sb.append(userSuffix);
                    sb3 = sb.toString();
                } catch (Exception e) {
                    // Failures while reading the token are reported through onPartialText, which
                    // this case also uses for send failures. onText is used only for success.
                    textCallback.onPartialText(com.baidu.mapapi.map.f_2.l(e, new StringBuilder("\u53d1\u9001\u623f\u95f4\u9080\u8bf7\u5f02\u5e38: "), "MessageManager", "\u53d1\u9001\u9080\u8bf7\u5931\u8d25\uff1a").append(e.getMessage()).toString());
                    return;
                }
                // The notification title depends on the room type. "speak_double" and
                // "simultaneous" get their own text, and any other type keeps the generic one.
                String str14 = "\u9080\u8bf7\u60a8\u52a0\u5165\u623f\u95f4";
                if (str11.equals("speak_double")) {
                    str14 = "\u9080\u8bf7\u60a8\u52a0\u5165\u5bf9\u8bb2\u623f\u95f4";
                } else if (str11.equals("simultaneous")) {
                    str14 = "\u9080\u8bf7\u60a8\u52a0\u5165\u540c\u58f0\u4f20\u8bd1\u623f\u95f4";
                }
                try {
                    // The push payload carries the room id, inviter id and token, a send
                    // timestamp, a fixed messageType of room_invitation and the room type. This
                    // lets the receiver tell room invitations apart from other messages.
                    HashMap hashMap = new HashMap();
                    hashMap.put("roomId", str12);
                    hashMap.put("inviterId", sb3);
                    hashMap.put("inviterDeviceToken", deviceToken);
                    hashMap.put("timestamp", System.currentTimeMillis());
                    hashMap.put("messageType", "room_invitation");
                    hashMap.put("roomType", str11);
                    // The boolean result picks the callback. True reports success naming the
                    // target, and false reports a plain failure. Exceptions go to the catch below.
                    boolean sent = HexUtil.sendPush(deviceToken, str13, str14, hashMap);
                    if (sent) {
                        textCallback.onText("\u9080\u8bf7\u5df2\u53d1\u9001\u7ed9 " + str13);
                    } else {
                        textCallback.onPartialText("\u9080\u8bf7\u53d1\u9001\u5931\u8d25");
                    }
                    Log.d("MessageManager", "\u53d1\u9001\u623f\u95f4\u9080\u8bf7: " + (sent ? "\u6210\u529f" : "\u5931\u8d25") + ", \u76ee\u6807\u7528\u6237: " + str13);
                    return;
                } catch (Exception e) {
                    textCallback.onPartialText(com.baidu.mapapi.map.f_2.l(e, new StringBuilder("\u53d1\u9001\u623f\u95f4\u9080\u8bf7\u5f02\u5e38: "), "MessageManager", "\u53d1\u9001\u9080\u8bf7\u5931\u8d25\uff1a").append(e.getMessage()).toString());
                    return;
                }
            case 10:
                String str15 = (String) serializable;
                String str16 = (String) obj2;
                String str17 = (String) obj3;
                Handler handler = (Handler) obj;
                PositionedInput positionedInput = (PositionedInput) obj4;
                try {
                    // The word is trimmed before lookup. The result is posted with code 2 and any
                    // exception with code 3, both through the same Handler and the same
                    // PositionedInput, so the receiver can tell them apart by the code alone.
                    handler.post(new ServiceTask(positionedInput, 2, HexUtil.lookupWord(str15.trim(), str16, str17)));
                    return;
                } catch (Exception e2) {
                    Log.e("WordTranslate", "\u67e5\u8bcd\u5931\u8d25: " + e2.getMessage(), e2);
                    handler.post(new ServiceTask(positionedInput, 3, e2));
                    return;
                }
            default:
                // Loads a thumbnail in a fixed order: the file resolved for the item, then a local
                // path string, then the image cache, and only then the network. Each later source
                // is tried only while the bitmap is still null.
                FileFragment fileApi = (FileFragment) obj;
                FileItem fileItem = (FileItem) obj4;
                ImageView imageView = (ImageView) obj3;
                String str18 = (String) obj2;
                try {
                    Bitmap bitmap = null;
                    File resolveFile = fileApi.getLocalFile(fileItem);
                    // A local file counts only if it exists and is not empty. A file that exists
                    // but fails to decode falls through to the later sources instead of showing
                    // the placeholder.
                    if (resolveFile != null && resolveFile.exists() && resolveFile.length() > 0) {
                        Bitmap decodeBitmapFile = FileFragment.decodeBitmapFile(resolveFile.getAbsolutePath());
                        if (decodeBitmapFile != null) {
                            Log.d("FileFragment", "\u4ece\u672c\u5730\u6587\u4ef6\u52a0\u8f7d\u7f29\u7565\u56fe\u6210\u529f: " + resolveFile.getAbsolutePath());
                            bitmap = decodeBitmapFile;
                        } else {
                            Log.w("FileFragment", "\u672c\u5730\u56fe\u7247\u6587\u4ef6\u5b58\u5728\u4f46\u89e3\u7801\u5931\u8d25\uff0c\u5c06\u56de\u9000\u7f51\u7edc: " + resolveFile.getAbsolutePath());
                        }
                    }
                    if (bitmap == null) {
                        String str19 = (String) serializable;
                        if (str19.startsWith("/data/user/") || str19.startsWith("file://")) {
                            if (str19.startsWith("file://")) {
                                str19 = str19.substring(7);
                            }
                            Log.d("FileFragment", "\u52a0\u8f7d\u672c\u5730\u56fe\u7247\u7f29\u7565\u56fe: " + str19);
                            bitmap = FileFragment.decodeBitmapFile(str19);
                            Log.d("FileFragment", "\u672c\u5730\u56fe\u7247\u52a0\u8f7d\u6210\u529f\uff0c\u5927\u5c0f: " + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null"));
                        } else {
                            ImageCache imageCache = fileApi.imageCache;
                            if (imageCache != null) {
                                bitmap = imageCache.getBitmap((String) serializable);
                                if (bitmap != null) {
                                    Log.d("FileFragment", "\u4ece\u7f13\u5b58\u83b7\u53d6\u7f29\u7565\u56fe\u6210\u529f: " + ((String) serializable));
                                }
                            }
                            // In offline-only mode a cache miss shows the placeholder right away,
                            // without trying the network.
                            if (bitmap == null && fileApi.wifiLost) {
                                fileApi.showDefaultThumbnail(imageView, str18);
                                return;
                            } else if (bitmap == null) {
                                // With no base URL the method returns without calling
                                // showPlaceholder, so the image view keeps whatever it showed
                                // before.
                                if (fileApi.wifiApiUrl == null) {
                                    Log.e("FileFragment", "WiFi\u64cd\u4f5cAPI\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u52a0\u8f7d\u7f51\u7edc\u56fe\u7247\u7f29\u7565\u56fe");
                                    return;
                                }
                                String str20 = (String) serializable;
                                String str21 = str20;
                                if (!str20.startsWith("http://") && !str20.startsWith("https://")) {
                                    String str22 = fileApi.wifiApiUrl;
                                    str21 = str22.substring(0, str22.indexOf("/api/")) + str20;
                                }
                                Log.d("FileFragment", "\u4ece\u7f51\u7edc\u52a0\u8f7d\u7f29\u7565\u56fe: " + str21);
                                // execute() blocks until the response arrives, and Android rejects
                                // network calls on the main thread, so this branch needs to run on
                                // a worker thread.
                                try (Response execute = fileApi.httpClient.newCall(new Request.Builder().url(str21).build()).execute()) {
                                // An unsuccessful response or a missing body leaves the bitmap
                                // null, which leads to the placeholder below.
                                if (execute.isSuccessful() && execute.body() != null) {
                                    Bitmap decodeBitmapBytes = FileFragment.decodeBitmapBytes(execute.body().bytes());
                                    Log.d("FileFragment", "\u7f51\u7edc\u56fe\u7247\u52a0\u8f7d\u6210\u529f\uff0c\u5927\u5c0f: " + (decodeBitmapBytes != null ? decodeBitmapBytes.getWidth() + "x" + decodeBitmapBytes.getHeight() : "null"));
                                    ImageCache imageCache2 = fileApi.imageCache;
                                    // The image is cached under the original path string, not the
                                    // built URL, so the cache lookup above finds it on the next
                                    // load.
                                    if (imageCache2 != null && decodeBitmapBytes != null) {
                                        imageCache2.putBitmap((String) serializable, decodeBitmapBytes);
                                        Log.d("FileFragment", "\u7f29\u7565\u56fe\u5df2\u4fdd\u5b58\u5230\u7f13\u5b58: " + ((String) serializable));
                                    }
                                    bitmap = decodeBitmapBytes;
                                }
                                }
                            }
                        }
                    }
                    if (bitmap == null) {
                        fileApi.showDefaultThumbnail(imageView, str18);
                        return;
                    } else if (fileApi.getActivity() == null) {
                        return;
                    } else {
                        // The decoded bitmap is applied to the view on the UI thread through a
                        // type-28 task, which also receives the secondArg string.
                        fileApi.getActivity().runOnUiThread(new MultiTaskRunnable(fileApi, imageView, str18, bitmap, 28));
                        return;
                    }
                } catch (IOException e3) {
                    Log.e("FileFragment", "\u52a0\u8f7d\u7f29\u7565\u56fe\u5931\u8d25: " + e3.getMessage(), e3);
                    fileApi.showDefaultThumbnail(imageView, str18);
                    return;
                } catch (Exception e4) {
                    com.baidu.mapapi.map.f_2.u(e4, new StringBuilder("\u52a0\u8f7d\u7f29\u7565\u56fe\u53d1\u751f\u672a\u77e5\u9519\u8bef: "), "FileFragment", e4);
                    fileApi.showDefaultThumbnail(imageView, str18);
                    return;
                }
        }
    }
}
