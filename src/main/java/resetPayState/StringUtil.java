package resetPayState;

public class StringUtil {
}
