package com.server.auditor.ssh.client.domain.settings;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ProductMapper {
    private final ProductCallback callback;

    public ProductMapper(ProductCallback callback) {
        this.callback = callback;
    }

    /**
     * Any id other than the two exact strings resolves to "old". A null id throws from hashCode.
     */
    public final Object mapProductId(String productId, Continuation<? super Unit> continuation) {
        String period;
        int hashCode = productId.hashCode();
        if (hashCode != 331683886) {
            // The hash is only a first check. equals decides the match, so a colliding id still
            // becomes "old".
            if (hashCode == 420763779 && productId.equals("monthly_v5_9.99")) {
                period = "monthly";
            } else {
                period = "old";
            }
        } else if (productId.equals("annual_v5_99.00")) {
            period = "yearly";
        } else {
            period = "old";
        }
        callback.onPeriodResolved(period);
        return Unit.INSTANCE;
    }

    public interface ProductCallback {
        void onPeriodResolved(String period);
    }
}
