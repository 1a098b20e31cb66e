package payloads;

public class BleStatePayload {
}
