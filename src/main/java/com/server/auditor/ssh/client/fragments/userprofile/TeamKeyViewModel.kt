/*
 * Keeps the team members' public keys in LiveData that outlives configuration changes. The
 * accessor returns the mutable instance itself, so any caller can both post values and observe
 * them.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.encryption.TeamMemberKeyRequester

class TeamKeyViewModel : ViewModel() {
    private val publicKeys = MutableLiveData<TeamMemberKeyRequester.PublicKeys>()

    fun publicKeys(): MutableLiveData<TeamMemberKeyRequester.PublicKeys> = publicKeys
}
