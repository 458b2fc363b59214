/*
 * Maps a store product id to a period name and delivers it at once through ProductCallback. The
 * Continuation is unused, and Unit.INSTANCE is returned after the callback has run.
 */
package com.server.auditor.ssh.client.domain.settings;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ProductMapper {
    private final ProductCallback callback;

    public ProductMapper(ProductCallback callback) {
        this.callback = callback;
    }

    public final Object mapProductId(String productId, Continuation<? super Unit> continuation) {
        String period;
        switch (productId) {
            case "annual_v5_99.00":
                period = "yearly";
                break;
            case "monthly_v5_9.99":
                period = "monthly";
                break;
            // Any id other than the two listed, for example "annual_v5_49.00", resolves to "old".
            // A null productId makes the String switch throw NullPointerException.
            default:
                period = "old";
        }
        callback.onPeriodResolved(period);
        return Unit.INSTANCE;
    }

    public interface ProductCallback {
        void onPeriodResolved(String period);
    }
}
