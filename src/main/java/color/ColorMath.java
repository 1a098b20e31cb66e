package color;

public class ColorMath {
}
