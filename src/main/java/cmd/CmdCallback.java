/*
 * Passed with a send to a given service and characteristic (BleDevice.send); kind names the
 * sender (29: the Yc platform). The send does not call it back.
 */
package cmd;

public class CmdCallback {
    public final int kind;

    public CmdCallback(int kind) {
        this.kind = kind;
    }
}
