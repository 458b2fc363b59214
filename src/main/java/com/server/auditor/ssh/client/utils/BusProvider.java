/*
 * Hands out one Otto event bus for the whole app, enforcing main-thread use.
 */
package com.server.auditor.ssh.client.utils;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusProvider {
    private static final Bus BUS = new Bus(ThreadEnforcer.MAIN);

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
