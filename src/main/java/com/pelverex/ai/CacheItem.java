/*
 * Runnable that hands a text result to AiDiagnosisActivity: mode 0 shows it as an error, and any
 * other mode renders it as advice.
 */
package com.pelverex.ai;

public final class CacheItem implements Runnable {
    public final int mode;
    public final AiDiagnosisActivity activity;
    public final String text;

    public CacheItem(AiDiagnosisActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        String a = this.text;
        AiDiagnosisActivity o = this.activity;
        switch (this.mode) {
            // A null or empty error text is replaced by a fixed failure message, so showError
            // always gets text.
            case 0: if (a == null || a.isEmpty()) a = "AI问诊获取失败"; o.showError(a); return;
            // Null or empty advice is dropped without any message.
            default: if (a != null && !a.isEmpty()) o.renderAdvice(a); return;
        }
    }
}
