/*
 * Buffer holder created with the size of the buffer it carries.
 */
package S0;

public class f_2 {
    public final int size;

    public f_2(int size) {
        this.size = size;
    }
}
