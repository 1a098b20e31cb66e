package events;

public class BaseSegment {
}
