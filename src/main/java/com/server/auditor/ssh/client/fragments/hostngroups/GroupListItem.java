/*
 * Holds the single label a group row shows; the expired team trial screen lists these labels as
 * plain text rows.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

public class GroupListItem {
    private final String label;

    public GroupListItem(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
