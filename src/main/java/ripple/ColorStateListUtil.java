package ripple;

public class ColorStateListUtil {
}
