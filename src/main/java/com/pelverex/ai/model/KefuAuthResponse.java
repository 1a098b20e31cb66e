/*
 * Read-only login result for the support service: token, username, display name, role and numeric
 * user id. It has no setters or constructor arguments, so an instance built in code keeps null and
 * 0.
 */
package com.pelverex.ai.model;

public class KefuAuthResponse {
    private String token;
    private String username;
    private String displayName;
    private String role;
    private int userId;

    public String getToken() { return token; }
    public String getUsername() { return username; }
    public String getDisplayName() { return displayName; }
    public String getRole() { return role; }
    public int getUserId() { return userId; }
}
