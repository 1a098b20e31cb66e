package events;

public interface EventListener2 {
}
