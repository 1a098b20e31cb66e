package receivers;

public class PayResultReceiver {
}
