/*
 * Who is calling: the app, its name, the caller id and the signed-in account.
 */
package sdk.context;

public class ContextInfo {
    public String appId;
    public String appName;
    public int callerId;
    public String accountId;
}
