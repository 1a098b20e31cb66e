package app.core;

public class TaskHolder {
}
