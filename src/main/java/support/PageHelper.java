/*
 * Paging helper MomentActivity creates when it is constructed; it holds no state the activity
 * reads.
 */
package support;

public class PageHelper {
    public PageHelper() {
    }
}
