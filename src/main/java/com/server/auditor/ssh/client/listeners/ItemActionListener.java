/*
 * Callbacks for list actions: refresh, dismiss, and a long click at a position that returns a
 * boolean result.
 */
package com.server.auditor.ssh.client.listeners;

public interface ItemActionListener {

    void onRefresh();

    void onDismiss();

    boolean onItemLongClick(int position);
}
