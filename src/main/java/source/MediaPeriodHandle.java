package source;

public class MediaPeriodHandle {
}
