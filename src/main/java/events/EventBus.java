package events;

public class EventBus {
}
