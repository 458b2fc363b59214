/*
 * A single method that reports how many items a source currently holds.
 */
package com.server.auditor.ssh.client.listeners;

public interface ItemCountProvider {
    int getItemCount();
}
