// Stand-in for the app store's billing service (not rebuilt): it lists the two subscriptions,
// answers every purchase as unpaid, and holds purchases only a test's own call sets.
package com.server.auditor.ssh.client.stubs;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingStore {
    private static final BillingStore INSTANCE = new BillingStore();

    private final List<String> purchases = new ArrayList<>();
    private final MutableLiveData<Boolean> subscriptionPurchased = new MutableLiveData<>(false);

    public static BillingStore getInstance() {
        return INSTANCE;
    }

    public static final class Product {
        public final String id;
        public final String price;
        public final long priceMicros;

        Product(String id, String price, long priceMicros) {
            this.id = id;
            this.price = price;
            this.priceMicros = priceMicros;
        }
    }

    public interface PurchaseCallback {
        void onPurchaseFinished(boolean paid);
    }

    public List<Product> getProducts() {
        return Arrays.asList(new Product("monthly_v5_9.99", "$9.99", 9_990_000L),
                new Product("annual_v5_99.00", "$99.00", 99_000_000L));
    }

    /** Always answers unpaid, on the main thread. */
    public void purchase(String productId, PurchaseCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onPurchaseFinished(false));
    }

    public synchronized List<String> getPurchases() {
        return new ArrayList<>(purchases);
    }

    public LiveData<Boolean> getSubscriptionPurchased() {
        return subscriptionPurchased;
    }

    /** For tests only. */
    public synchronized void setPurchases(List<String> productIds) {
        purchases.clear();
        purchases.addAll(productIds);
        subscriptionPurchased.postValue(!purchases.isEmpty());
    }
}
