package listener;

public interface ResponseListener {
}
