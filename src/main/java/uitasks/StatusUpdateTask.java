/*
 * Shows a status of the result screen's analysis on its status line (the owner's target is the
 * CombinedResultActivity); the two texts of the running task are kept with it.
 */
package uitasks;

import com.pelverex.ai.CombinedResultActivity;

import core.AddressManager;

public final class StatusUpdateTask implements Runnable {
    public final AddressManager owner;
    public final String status;
    public final String first;
    public final String second;

    public StatusUpdateTask(AddressManager owner, String status, String first, String second) {
        this.owner = owner;
        this.status = status;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        CombinedResultActivity activity = (CombinedResultActivity) owner.target;
        if (status != null) {
            activity.statusText.setText(status);
        }
    }
}
