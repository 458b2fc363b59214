/*
 * Hands screens the shared billing store's purchase flag as LiveData they can observe.
 */
package com.server.auditor.ssh.client.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.stubs.BillingStore

class BillingViewModel : ViewModel() {
    val subscriptionPurchased: LiveData<Boolean> = BillingStore.getInstance().subscriptionPurchased
}
