/*
 * Runnable that UpdateCheckCallback posts to the main thread to show the outcome of an update
 * check as a toast through the owner's manager. errorCode picks the message.
 */
package com.pelverex.ai.util;

public final class UpdateErrorToast implements Runnable {
    public final int errorCode;
    public final UpdateCheckCallback owner;

    public UpdateErrorToast(UpdateCheckCallback owner, int errorCode) {
        this.owner = owner;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        // Codes as UpdateCheckCallback sends them: 0 is a network failure, 1 means no generic
        // download URL, 2 means already up to date (sent only when not silent), 3 means the JSON
        // parsed to null, and 4 means no body. Any other code, such as the 5 from a parse
        // exception, gets the generic retry text.
        switch (errorCode) {
            case 0:
                AppUpdateManager.showMessage(owner.manager, "网络请求失败，请检查网络");
                break;
            case 1:
                AppUpdateManager.showMessage(owner.manager, "无法获取有效版本信息");
                break;
            case 2:
                AppUpdateManager.showMessage(owner.manager, "当前已是最新版本");
                break;
            case 3:
                AppUpdateManager.showMessage(owner.manager, "无法获取有效版本信息");
                break;
            case 4:
                AppUpdateManager.showMessage(owner.manager, "服务器返回空数据");
                break;
            default:
                AppUpdateManager.showMessage(owner.manager, "检查更新失败，请稍后重试");
                break;
        }
    }
}
