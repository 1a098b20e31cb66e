package app.speech;

public class Util2 {
}
