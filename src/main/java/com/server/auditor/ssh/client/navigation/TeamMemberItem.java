/*
 * Holds one team member's username, which the expired trial screen shows as a plain text row.
 */
package com.server.auditor.ssh.client.navigation;

public class TeamMemberItem {
    private final String username;

    public TeamMemberItem(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
