package events;

public class EventHub {
}
