/*
 * Supplies the current caller context; null when none is set up.
 */
package sdk.context;

public interface ContextProvider {
    ContextInfo getContextInfo();

    /** The caller's access token for the SDK's services. */
    TokenInfo getToken();
}
