/*
 * Runnable that finishes a share attempt in CombinedResultActivity and must run on the main
 * thread, since it shows toasts and dialogs. Both branches first clear isSharePreparing. Kind 0
 * treats message as a failure reason: it shows a toast and falls back to sharing locally built
 * export HTML. Any other kind treats message as the share URL and opens a choice dialog. The
 * dialog's two share buttons get ShareSummaryClickListener instances and its close button a
 * DialogDismissListener2.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.R;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.CombinedResultActivity;
import com.pelverex.ai.CombinedResultCallback;
import com.pelverex.ai.DialogDismissListener2;
import com.pelverex.ai.ShareSummaryClickListener;
import com.pelverex.ai.util.AppUtils;

public final class ShareSuccessNotifier implements Runnable {

    public final CombinedResultCallback owner;
    public final String message;
    public final int kind;

    public ShareSuccessNotifier(CombinedResultCallback ownerObj, String messageParam, int kindParam) {
        this.kind = kindParam;
        this.owner = ownerObj;
        this.message = messageParam;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // 在线分享失败降级为导出本地文件
                final String failMsg = this.message;
                CombinedResultActivity activity = owner.activity;
                // Cleared before the export attempt, so a failed fallback still leaves the
                // activity free to start another share.
                activity.isSharePreparing = false;
                Toast.makeText(activity, "在线分享失败（" + failMsg + "），改为导出文件", Toast.LENGTH_LONG).show();
                // The HTML is built first and then passed to shareSummaryHtml; any failure in
                // either step is only reported, with no retry.
                try {
                    String html = CombinedResultActivity.buildExportHtml(activity);
                    CombinedResultActivity.shareHtmlFile(activity, html);
                } catch (Exception fallbackEx) {
                    f_2.u(fallbackEx, new StringBuilder("导出本地文件也失败了: "), "CombinedResultActivity", fallbackEx);
                }
                return;
            default:
                // 显示分享方式选择对话框
                final String shareUrl = this.message;
                CombinedResultActivity activity1 = owner.activity;
                activity1.isSharePreparing = false;
                final String shareUrl1 = shareUrl;
                LayoutInflater inflater = activity1.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_share_success, null);

                View btnWechat = dialogView.findViewById(R.id.btn_share_wechat);
                View btnBrowser = dialogView.findViewById(R.id.btn_share_browser);
                View btnClose = dialogView.findViewById(R.id.btn_share_close);

                AlertDialog successDialog = new AlertDialog.Builder(activity1)
                        .setView(dialogView)
                        .create();

                // Both share buttons get the same dialog and URL and differ only in kind 0 or 1;
                // close gets DialogDismissListener2 with kind 1.
                btnWechat.setOnClickListener(new ShareSummaryClickListener(activity1, successDialog, shareUrl1, 0));
                btnBrowser.setOnClickListener(new ShareSummaryClickListener(activity1, successDialog, shareUrl1, 1));
                btnClose.setOnClickListener(new DialogDismissListener2(successDialog, 1));

                // Cancelable, so back or an outside tap also dismisses it; the window style is
                // applied before show.
                successDialog.setCancelable(true);
                AppUtils.styleDialogWindow(successDialog, 0);
                successDialog.show();
        }
    }
}
