// Stand-in for the analytics service's event names (not rebuilt).
package com.server.auditor.ssh.client.utils.analytics;

public class AnalyticsEvents {
    public enum CloudProvider {
        AWS, DIGITAL_OCEAN
    }
}
