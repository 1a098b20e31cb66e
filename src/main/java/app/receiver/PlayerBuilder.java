package app.receiver;

public class PlayerBuilder {
}
