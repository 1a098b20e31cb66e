/*
 * Project result contract (not part of androidx.fragment): one class for the two contracts the
 * health screens register, chosen by kind: 2 asks for a runtime permission (String in, Boolean
 * out), 3 starts an activity for its result (Intent in, ActivityResult out).
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

public final class HealthResultContract extends ActivityResultContract<Object, Object> {
    public final int kind;

    public HealthResultContract(int kind) {
        this.kind = kind;
    }

    @Override
    public final Intent createIntent(Context context, Object input) {
        if (kind == 2) {
            return new ActivityResultContracts.RequestPermission().createIntent(context, (String) input);
        }
        return new ActivityResultContracts.StartActivityForResult().createIntent(context, (Intent) input);
    }

    @Override
    public final Object parseResult(int resultCode, Intent intent) {
        if (kind == 2) {
            return new ActivityResultContracts.RequestPermission().parseResult(resultCode, intent);
        }
        return new ActivityResultContracts.StartActivityForResult().parseResult(resultCode, intent);
    }

    @Override
    public final ActivityResultContract.SynchronousResult<Object> getSynchronousResult(Context context, Object input) {
        if (kind == 2) {
            ActivityResultContract.SynchronousResult<Boolean> result =
                    new ActivityResultContracts.RequestPermission().getSynchronousResult(context, (String) input);
            return result == null ? null : new ActivityResultContract.SynchronousResult<Object>(result.getValue());
        }
        return null;
    }
}
