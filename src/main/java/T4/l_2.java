/*
 * Project call event listener (OkHttp's EventListener in the project's form): c is the shared
 * listener that ignores every event.
 */
package T4;

public class l_2 {

    public static final l_2 c = new l_2();
}
