package app.speech;

public class AiAdviceResult {
}
