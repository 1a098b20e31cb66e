package payloads;

public class DisconnectPayload {
}
