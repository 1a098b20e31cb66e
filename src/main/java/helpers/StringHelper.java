package helpers;

public class StringHelper {
}
