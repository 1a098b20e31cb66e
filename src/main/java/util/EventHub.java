package util;

public class EventHub {
}
