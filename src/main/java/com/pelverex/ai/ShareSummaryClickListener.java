/*
 * Builds the share action for the recording-summary popup and runs it when the popup's option is
 * tapped. Action 0 dismisses the dialog and sends a WeChat session message through the WeChat open
 * SDK: shareText becomes the webpage link, and the activity's title and thumbnail dress the card.
 * Any other action dismisses the dialog and hands shareText to the system share chooser as plain
 * text. The listener only reads CombinedResultActivity (its title and thumbnail); it never changes
 * it.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * "分享录音总结"弹窗入口的点击监听。
 * 0 = 微信分享，其他 = 系统文本分享。
 */
public final class ShareSummaryClickListener implements View.OnClickListener {

    public final int action;
    public final CombinedResultActivity activity;
    public final AlertDialog dialog;
    public final String shareText;

    public ShareSummaryClickListener(CombinedResultActivity activity, AlertDialog dialog,
                               String shareText, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
        this.shareText = shareText;
    }

    @Override public void onClick(View v) {
        // Falls back to the fixed label when activity.title is null or empty. Only the
        // system-share branch reads this value; the WeChat branch computes the same fallback
        // itself for wxMsg.title.
        String shareSubject = !TextUtils.isEmpty(activity.title) ? activity.title : "录音总结";

        switch (action) {
            case 0:
                // 微信分享：微信 SDK（支持缩略图）
                dialog.dismiss();
                try {
                    IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    if (!api.isWXAppInstalled()) {
                        Toast.makeText(activity, "未安装微信", android.widget.Toast.LENGTH_SHORT).show();
                        // This break leaves the whole switch, so nothing is sent and only the "not
                        // installed" toast appears.
                        break;
                    }
                    WXWebpageObject webpage = new WXWebpageObject();
                    // On this path shareText is used as the card's link, not as message text, so
                    // the caller must pass a URL here.
                    webpage.webpageUrl = shareText;
                    WXMediaMessage wxMsg = new WXMediaMessage(webpage);
                    wxMsg.title = !TextUtils.isEmpty(activity.title) ? activity.title : "录音总结";
                    wxMsg.description = "小跃整理的摘要、思维导图与原文";
                    // 缩略图
                    byte[] thumb = activity.buildShareThumbnail();
                    // A null thumbnail leaves thumbData unset and the card is sent without an
                    // image.
                    if (thumb != null) wxMsg.thumbData = thumb;

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The transaction tag is "recshare" plus the current milliseconds, so each tap
                    // gets a distinct id.
                    req.transaction = "recshare" + System.currentTimeMillis();
                    req.message = wxMsg;
                    req.scene = SendMessageToWX.Req.WXSceneSession; // 微信会话
                    // A false result from sendReq means WeChat could not be launched; it is logged
                    // and a long toast suggests checking the WeChat version.
                    if (!api.sendReq(req)) {
                        Log.w("CombinedResultActivity", "微信分享调起失败, scene=0");
                        Toast.makeText(activity, "微信分享调起失败，请确认微信版本", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Catches any exception from SDK setup, thumbnail creation or sending, and
                    // shows its message to the user.
                    Log.e("CombinedResultActivity", "微信分享异常: " + e.getMessage(), e);
                    Toast.makeText(activity, "微信分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                // 系统分享：纯文本
                dialog.dismiss();
                // The system path sends shareText as EXTRA_TEXT, with the title-or-fallback as
                // EXTRA_SUBJECT.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                activity.startActivity(Intent.createChooser(sendIntent, "分享录音总结"));
                break;
        }
    }
}
