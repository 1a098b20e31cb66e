package event;

public class EventBus {
}
