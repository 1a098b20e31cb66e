package text;

public class StringUtil {
}
