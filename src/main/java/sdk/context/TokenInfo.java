/*
 * The access token a caller hands the recognition SDK through its ContextProvider.
 */
package sdk.context;

public class TokenInfo {
}
