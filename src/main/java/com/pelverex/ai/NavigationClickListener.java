/*
 * Closes or refreshes a screen when a view is clicked, with kind choosing the action. Every kind
 * casts target to one fixed Activity class. Most kinds simply finish that activity, while kind 0
 * reloads the AIShopActivity products and kind 4 leaves ErrorActivity for HealthDetectorActivity.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 按 kind 分派的点击回调：多数为关闭所在 Activity，
 * 另含 AIShopActivity 的重新加载与 ErrorActivity 的返回首页.
 */
public final class NavigationClickListener implements View.OnClickListener {
    /**
     * Fixed at construction and must match the concrete class of target, because each branch casts
     * target and a mismatch throws ClassCastException.
     */
    public final int kind;
    public final AppCompatActivity target;

    public NavigationClickListener(AppCompatActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View ignored) {
        AppCompatActivity target = this.target;
        switch (kind) {
            case 0: {
                AIShopActivity activity = (AIShopActivity) target;
                activity.updateState(1);
                activity.loadProducts();
                break;
            }
            case 1:
                ((AgreementActivity) target).finish();
                break;
            case 2:
                ((AiAdviceDetailActivity) target).finish();
                break;
            case 3:
                ((ConversationListActivity) target).finish();
                break;
            case 4: {
                ErrorActivity activity = (ErrorActivity) target;
                // FLAG_ACTIVITY_CLEAR_TOP with FLAG_ACTIVITY_SINGLE_TOP reuses a
                // HealthDetectorActivity already in the task: it removes the activities above that
                // instance and delivers the intent to it instead of creating a new one.
                // ErrorActivity then finishes itself.
                Intent intent = new Intent(activity, HealthDetectorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finish();
                break;
            }
            case 5:
                ((ExpressTrackActivity) target).finish();
                break;
            case 6:
                ((MessageDetailActivity) target).finish();
                break;
            case 7:
                ((MyInfoActivity) target).finish();
                break;
            case 8:
                ((OpenSourceLicensesActivity) target).finish();
                break;
            // Any kind outside 0–8, negatives included, lands here and treats target as
            // VoiceCommandActivity.
            default:
                ((VoiceCommandActivity) target).finish();
                break;
        }
    }
}
