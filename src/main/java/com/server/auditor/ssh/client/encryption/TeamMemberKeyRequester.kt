package com.server.auditor.ssh.client.encryption

import com.server.auditor.ssh.client.synchronization.api.ApiClient
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey

/** Fetches the team members' public keys from the server. */
class TeamMemberKeyRequester {
    var apiKey: ApiKey? = null

    class PublicKey(val username: String, val publicKey: String)

    class PublicKeys(val objects: List<PublicKey>)

    /** Blocks; throws when the server can't be reached or refuses. */
    fun getTeamMemberPublicKeys(): PublicKeys {
        val answer = ApiClient.get("team/public_keys", apiKey).getJSONArray("objects")
        return PublicKeys((0 until answer.length()).map {
            val item = answer.getJSONObject(it)
            PublicKey(item.getString("username"), item.getString("public_key"))
        })
    }
}
