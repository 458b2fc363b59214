/*
 * Shows team members' public keys in a RecyclerView, one row each from the platform's two-line
 * list layout, with the username on the first line and the key on the second. Binding and the item
 * count both read the public items list directly, so the rows follow whatever that list holds at
 * bind time.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.server.auditor.ssh.client.encryption.TeamMemberKeyRequester

/** A row a team member: the name over the public key. */
class TeamKeyAdapter : RecyclerView.Adapter<TeamKeyAdapter.ViewHolder>() {
    /**
     * Public and mutable: callers fill or change it themselves, and nothing here notifies the
     * RecyclerView, so the caller must do that after each change.
     */
    val items = mutableListOf<TeamMemberKeyRequester.PublicKey>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val key: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = items[position].username
        holder.key.text = items[position].publicKey
    }

    override fun getItemCount() = items.size
}
