/*
 * Supplies the current caller context; null when none is set up.
 */
package sdk.context;

public interface ContextProvider {
    ContextInfo getContextInfo();
}
