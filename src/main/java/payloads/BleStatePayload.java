/*
 * Event payload of a change of the Bluetooth adapter's state. The sender fills state, the
 * device manager reads bleState: both hold the new state (see setState).
 */
package payloads;

import icdevice.BleState2;

public class BleStatePayload extends data.DataHolder {
    public BleState2 state;
    public BleState2 bleState;

    public BleStatePayload() {
    }

    public BleStatePayload(BleState2 state) {
        setState(state);
    }

    public void setState(BleState2 state) {
        this.state = state;
        this.bleState = state;
    }
}
