/*
 * Marks a response handler as bridged: ResponseHandler.isBridged and supports check only for this
 * type.
 */
package u5;

public interface AttrUtils {
}
