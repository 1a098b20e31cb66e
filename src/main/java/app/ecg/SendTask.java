/*
 * Sends one command on its own thread. Command 2561 goes straight to GattManager, while every
 * other command first waits 30 ms.
 */
package app.ecg;

import app.ble.GattManager;
import kotlin.reflect.d_2;

public final class SendTask implements Runnable {
    public final int command;

    /**
     * The data argument is not kept; only the command picks the path.
     */
    public SendTask(int command, byte[] data) {
        this.command = command;
    }

    @Override
    public final void run() {
        if (command == 2561) {
            GattManager.getInstance();
            return;
        }

        try {
            Thread.sleep(30);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (command == 2305 || (d_2.l() != 0 && command == 32258)) {
            GattManager.getInstance();
        } else {
            GattManager.getInstance();
        }
    }
}
