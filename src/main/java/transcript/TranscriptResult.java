package transcript;

public class TranscriptResult {
    /** The transcript's sentences (TransferState items: startTime, name, path). */
    public java.util.ArrayList sentences;
}
