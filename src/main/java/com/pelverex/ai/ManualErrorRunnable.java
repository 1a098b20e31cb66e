/*
 * Shows one of two fixed failure messages on the manual detail screen, picked by type: 0 for a
 * failed load, any other value for a failed parse. The dispatcher's owner must be a
 * ManualDetailActivity, or the cast throws ClassCastException.
 */
package com.pelverex.ai;

public final class ManualErrorRunnable implements Runnable {
    public final int type;
    public final DeviceEventDispatcher dispatcher;

    public ManualErrorRunnable(DeviceEventDispatcher dispatcher, int type) {
        this.type = type;
        this.dispatcher = dispatcher;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DeviceEventDispatcher eventDispatcher = this.dispatcher;
        switch (this.type) {
            case 0:
                ManualDetailActivity loadFailedActivity = (ManualDetailActivity) eventDispatcher.owner;
                loadFailedActivity.showMessage("说明书加载失败，请检查网络后重试");
                break;
            default:
                ManualDetailActivity parseFailedActivity = (ManualDetailActivity) eventDispatcher.owner;
                parseFailedActivity.showMessage("说明书数据解析失败");
                break;
        }
    }
}
