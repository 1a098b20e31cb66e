package recreate;

public class ActivityRecreateHelper {
}
