package wakeup;

public class WakeupResult {
}
