package transcript;

public class TranscriptResult {
}
