package app.events;

public class EventHub {
}
