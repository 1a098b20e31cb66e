package event;

public class EventHub {
}
