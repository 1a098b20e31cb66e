/*
 * Project default constructor for the JSON reader (a Gson ObjectConstructor):
 * kind 12 a LinkedHashSet for Set types. As a JsonCallback (kind 8) it only logs the reply of a
 * request nobody waits for.
 */
package m2;

import android.util.Log;

import com.pelverex.ai.util.JsonCallback;

import com.google.gson.internal.ObjectConstructor;

import java.util.LinkedHashSet;

public final class LinkedHashSetConstructor implements ObjectConstructor, JsonCallback {

    public final int kind;

    public LinkedHashSetConstructor(int kind) {
        this.kind = kind;
    }

    @Override
    public Object construct() {
        return new LinkedHashSet<>();
    }

    @Override
    public void onText(String text) {
        Log.d("RefundDetail", "11675返回: " + text);
    }

    @Override
    public void onPartialText(String error) {
        Log.e("RefundDetail", "11675提交失败: " + error);
    }
}
