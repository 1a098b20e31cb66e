package androidx.recyclerview.widget;

public class StringUtils {
}
