/*
 * Keeps the signed-in user's JPush alias in step with the app's login state, and stores progress
 * in the MyPrefs SharedPreferences so unfinished work survives restarts. sync derives an alias
 * from the stored token, then either parks it as pending until a registration ID exists or sends
 * setAlias. onAliasResult then promotes the pending alias to bound, or schedules a retry. clear
 * drops the bound and pending aliases and records a pending delete, which retryPendingDelete
 * resends until a success callback removes it. Every SDK request takes a fresh number from SEQ,
 * and clear, sync and retryPendingDelete do nothing until PushManager reports it is initialized.
 */
package com.pelverex.ai.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.recyclerview.widget.TextHelpers;

import cn.jpush.android.api.JPushInterface;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ServiceTask;
import com.pelverex.ai.service.RelayHttp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * 将当前登录用户绑定到极光 alias，用于定向推送。
 */
public final class PushAliasManager {

    private static final String TAG = "PushAliasManager";
    private static final String PREFS = "MyPrefs";
    /**
     * The bound key is written only after a success callback. The pending alias holds one that has
     * been sent or is waiting for a registration ID. The pending delete holds an alias whose
     * deleteAlias has not been confirmed.
     */
    private static final String KEY_REG_ID = "push_registration_id";
    private static final String KEY_BOUND_ALIAS = "push_bound_alias";
    private static final String KEY_PENDING_ALIAS = "push_pending_alias";
    private static final String KEY_PENDING_DELETE = "push_pending_delete_alias";
    /**
     * Prefix for aliases taken directly from the token; hashed aliases extend it to u_h_.
     */
    private static final String ALIAS_PREFIX = "u_";
    /** alias 的 UTF-8 字节数上限 */
    private static final int ALIAS_MAX_BYTES = 40;
    /** alias 允许的字符：字母、数字、部分符号及中文 */
    private static final Pattern ALIAS_ALLOWED =
            Pattern.compile("^[A-Za-z0-9_@!#$&*+=.|\\x{FFE5}\\x{4E00}-\\x{9FA5}]+$");

    /**
     * Each alias request takes the next value, so the first request sent in a process uses 2.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(1);
    /**
     * Main-thread handler used only to delay the retries posted by onAliasResult.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PushAliasManager() {
    }

    /** 补发待删除的 alias，否则重新 sync */
    public static void resumeAliasWork(SharedPreferences sp, Context appCtx) {
        // The prefs passed in decide whether a delete is pending, while retryPendingDelete and
        // sync re-read prefs through appCtx themselves.
        resumeOrSync(sp, appCtx);
    }

    /**
     * 由 token_id 得到合法 alias；不合法或超长时使用 hash。
     */
    public static String aliasFor(String tokenId) {
        // Null and blank tokens both give an empty alias, which sync treats as nothing to bind.
        if (tokenId == null) tokenId = "";
        tokenId = tokenId.trim();
        if (tokenId.isEmpty()) {
            return "";
        }
        String candidate = ALIAS_PREFIX + tokenId;
        // Token abc123 gives u_abc123, which matches and is 8 bytes, so it is used as is. A token
        // containing a hyphen, or one of 39 ASCII characters (41 bytes with the prefix), falls
        // through to the hash. Each allowed CJK character costs 3 UTF-8 bytes, so 13 of them plus
        // the prefix already reach 41.
        if (ALIAS_ALLOWED.matcher(candidate).matches()
                && candidate.getBytes(StandardCharsets.UTF_8).length <= ALIAS_MAX_BYTES) {
            return candidate;
        }
        // 回退：SHA256 hex 前 32 位
        String hash = sha256(tokenId).substring(0, 32);
        return "u_h_" + hash;
    }

    /** 清除别名绑定，并删除极光 alias */
    public static void clear(Context context) {
        if (context == null || !PushManager.isInitialized()) {
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String bound = sp.getString(KEY_BOUND_ALIAS, "");
        String pending = sp.getString(KEY_PENDING_ALIAS, "");
        // The bound alias wins; otherwise the pending one is targeted, which covers an alias whose
        // setAlias has not been confirmed yet.
        String aliasToDelete = TextUtils.isEmpty(bound) ? pending : bound;
        // Both keys are removed before the delete is sent, so the later success callback finds no
        // pending alias and only clears the pending-delete key instead of rebinding.
        sp.edit().remove(KEY_PENDING_ALIAS).remove(KEY_BOUND_ALIAS).apply();
        if (TextUtils.isEmpty(aliasToDelete)) {
            return;
        }
        TextHelpers.k(sp, KEY_PENDING_DELETE, aliasToDelete);
        int seq = SEQ.incrementAndGet();
        // deleteAlias takes no alias argument; aliasToDelete is only recorded for retries and
        // logged.
        JPushInterface.deleteAlias(app, seq);
        Log.i(TAG, "删除 alias: " + aliasToDelete + " seq=" + seq);
    }

    /**
     * JPush SDK 已初始化后调用；registration_id 未就绪时延迟绑定。
     */
    public static void sync(Context context) {
        if (context == null || !PushManager.isInitialized()) {
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        String itsid = App.getInstance().getItsid();
        // A missing itsid is treated as logged out, so any existing alias is deleted instead of
        // set.
        if (TextUtils.isEmpty(itsid)) {
            clear(app);
            return;
        }

        String tokenId = RelayHttp.getStoredToken(app);
        String alias = aliasFor(tokenId);
        if (alias.isEmpty()) {
            Log.w(TAG, "external_user_id 为空，跳过 alias 绑定");
            return;
        }

        if (TextUtils.isEmpty(JPushInterface.getRegistrationID(app))) {
            // Without a registration ID the alias is only stored; onRegistered sends it once the
            // SDK reports an ID.
            sp.edit().putString(KEY_PENDING_ALIAS, alias).apply();
            Log.i(TAG, "registration_id 未就绪，待 onRegister 后绑定 " + alias);
            return;
        }

        // Already bound to this alias: only the leftover pending and delete markers are dropped,
        // and nothing is sent.
        if (alias.equals(sp.getString(KEY_BOUND_ALIAS, ""))) {
            sp.edit().remove(KEY_PENDING_ALIAS).remove(KEY_PENDING_DELETE).apply();
            return;
        }

        // Recording the alias as pending before setAlias lets onAliasResult promote exactly this
        // value to bound. Removing the pending delete stops a queued delete from undoing the new
        // binding on a retry.
        sp.edit().putString(KEY_PENDING_ALIAS, alias).remove(KEY_PENDING_DELETE).apply();
        int seq = SEQ.incrementAndGet();
        JPushInterface.setAlias(app, seq, alias);
        Log.i(TAG, "设置 alias: " + alias + " seq=" + seq);
    }

    /**
     * Handles the SDK callback for both set and delete. Error code 0 is success; other codes
     * either schedule a delayed retry, give up and clear the pending keys, or are only logged.
     */
    public static void onAliasResult(Context context, int errorCode, String requestAlias) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (errorCode == 0) {
            String pending = sp.getString(KEY_PENDING_ALIAS, "");
            // A pending alias means a setAlias just succeeded; if none is pending, the success
            // belongs to a delete sent by clear or retryPendingDelete.
            if (!TextUtils.isEmpty(pending)) {
                sp.edit()
                        .putString(KEY_BOUND_ALIAS, pending)
                        .remove(KEY_PENDING_ALIAS)
                        .remove(KEY_PENDING_DELETE)
                        .apply();
                Log.i(TAG, "alias 绑定成功: " + pending);
            } else {
                sp.edit().remove(KEY_PENDING_DELETE).apply();
                Log.i(TAG, "alias 操作成功: " + requestAlias);
            }
            return;
        }

        Log.w(TAG, "alias 操作失败 errorCode=" + errorCode + " alias=" + requestAlias);
        if (errorCode == 6002 || errorCode == 6011) {
            long delayMs = errorCode == 6011 ? 10_000L : 5_000L;
            // Codes 6002 and 6011 post a ServiceTask built from the prefs, 20 and the
            // app context, after 5 s or 10 s respectively; the pending keys are left in place.
            MAIN.postDelayed(new ServiceTask(sp, 20, app), delayMs);
        } else if (errorCode == 6003 || errorCode == 6004) {
            Log.e(TAG, "alias 格式/长度非法，不再重试: " + errorCode);
            // Both pending keys are removed, so neither onRegistered nor retryPendingDelete
            // resends the rejected value.
            sp.edit().remove(KEY_PENDING_ALIAS).remove(KEY_PENDING_DELETE).apply();
        } else if (errorCode == 6027) {
            // Only logged: the pending keys remain, so the alias is sent again at the next
            // onRegistered or sync.
            Log.e(TAG, "alias 设备数超限（一个 alias 最多 10 台），不再重试");
        }
    }

    /** 极光 onRegister 回调：registration_id 就绪后补绑待绑定的 alias，否则 sync */
    public static void onRegistered(Context context, String registrationId) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The ID is cached in prefs, but this class never reads it back and asks
        // JPushInterface.getRegistrationID instead.
        sp.edit().putString(KEY_REG_ID, registrationId).apply();
        Log.i(TAG, "registration_id: " + registrationId);

        String pending = sp.getString(KEY_PENDING_ALIAS, "");
        // A pending alias is sent directly, skipping sync's login and already-bound checks;
        // otherwise sync recomputes the alias from the current token.
        if (!TextUtils.isEmpty(pending) && PushManager.isInitialized()) {
            int seq = SEQ.incrementAndGet();
            JPushInterface.setAlias(app, seq, pending);
            Log.i(TAG, "registration 就绪，补绑 alias: " + pending + " seq=" + seq);
        } else {
            sync(app);
        }
    }

    /** alias 操作失败重试时：处理待删除、或触发 sync */
    private static void resumeOrSync(SharedPreferences sp, Context app) {
        String pendingDelete = sp.getString(KEY_PENDING_DELETE, "");
        // A pending delete takes priority, and sync is not called in the same pass.
        if (!TextUtils.isEmpty(pendingDelete)) {
            retryPendingDelete(app);
        } else {
            sync(app);
        }
    }

    public static void retryPendingDelete(Context context) {
        if (context == null || !PushManager.isInitialized()) {
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String toDelete = sp.getString(KEY_PENDING_DELETE, "");
        if (TextUtils.isEmpty(toDelete)) {
            return;
        }
        // Resent with a new sequence number; the key stays until a success callback in
        // onAliasResult removes it.
        int seq = SEQ.incrementAndGet();
        JPushInterface.deleteAlias(app, seq);
        Log.i(TAG, "重试删除 alias: " + toDelete + " seq=" + seq);
    }

    private static String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            // Each byte becomes two lowercase hex digits through %02x, so the 32-byte digest gives
            // 64 characters.
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(input.hashCode());
        }
    }
}
