package data;

public class DataHolder {
}
