/*
 * Shows the team members' public keys in a list that reloads on every resume and on each swipe to
 * refresh. A request reads the stored subscription API key on its own background thread, asks
 * TeamMemberKeyRequester for the keys and posts them to TeamKeyViewModel's LiveData. The view
 * observes that LiveData, replaces the adapter's items and stops the refresh spinner. Each view
 * gets a fresh viewJob in onViewCreated, and every request's job is its child, so onDestroyView
 * cancels all requests of that view.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.ApplicationHolder
import com.server.auditor.ssh.client.encryption.TeamMemberKeyRequester
import kotlinx.android.synthetic.main.team_key_management_fragment.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.concurrent.Executors

class TeamKeyManagementFragment : Fragment() {

    /**
     * Obtained with ViewModelProvider(this), so it lives as long as the fragment rather than its
     * view, and its LiveData keeps the last key list when the view is recreated.
     */
    private lateinit var viewModel: TeamKeyViewModel

    // Parent of the current view's requests; cancelled with the view, so none touches it after.
    private lateinit var viewJob: Job

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.team_key_management_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs after onViewCreated has set viewJob and the swipe layout; each resume starts a new
        // request, even while an earlier one is still running.
        requestMemberPublicKeys()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new Job for each view, because a job cancelled in onDestroyView cannot parent new
        // requests: a child of a cancelled job starts out cancelled.
        viewJob = Job()

        viewModel = ViewModelProvider(this).get(TeamKeyViewModel::class.java)

        setupToolbar()

        val teamKeyAdapter = TeamKeyAdapter()
        keys_recycler.adapter = teamKeyAdapter
        keys_recycler.layoutManager = LinearLayoutManager(activity)

        keys_swipe_refresh_layout.setOnRefreshListener { requestMemberPublicKeys() }

        // Bound to viewLifecycleOwner, so the observer goes away with the view; each new list
        // stops the spinner and replaces the adapter's items as a whole.
        viewModel.publicKeys().observe(viewLifecycleOwner, Observer {
            keys_swipe_refresh_layout.isRefreshing = false

            teamKeyAdapter.items.clear()
            teamKeyAdapter.items.addAll(it!!.objects)
            teamKeyAdapter.notifyDataSetChanged()
        })
    }

    override fun onDestroyView() {
        viewJob.cancel()
        super.onDestroyView()
    }

    private fun setupToolbar() {
        toolbar.title = "Team public keys"
        toolbar.setNavigationIcon(R.drawable.arrow_left_float_light)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
    }

    private fun requestMemberPublicKeys() {

        // Shows the spinner at once; each exit path below clears it on the main thread, whether
        // the key is missing, the request fails or it succeeds.
        keys_swipe_refresh_layout.isRefreshing = true

        val parentJob = Job(viewJob)
        // Each request gets its own single-thread dispatcher and job, so overlapping refreshes do
        // not share a scope; the dispatcher's thread is closed when the request ends.
        val singleThreadDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
        val scope = CoroutineScope(singleThreadDispatcher + parentJob)

        scope.launch {
            val subscriptionApiKey = ApplicationHolder.getInstance().apiKey

            // Without an API key no request is made.
            if (subscriptionApiKey == null) {
                withContext(Dispatchers.Main) {
                    keys_swipe_refresh_layout.isRefreshing = false
                }
                return@launch
            }

            try {
                val publicKeyManager = TeamMemberKeyRequester()
                publicKeyManager.apiKey = subscriptionApiKey
                val publicKeys = publicKeyManager.getTeamMemberPublicKeys()
                // Runs on a background thread, so the value is posted
                viewModel.publicKeys().postValue(publicKeys)
            } catch (e: Exception) {
                // A failure is only logged at debug level, and the list keeps its previous items.
                Timber.d(e)
            } finally {
                withContext(Dispatchers.Main) {
                    keys_swipe_refresh_layout.isRefreshing = false
                }
            }

        }.invokeOnCompletion { singleThreadDispatcher.close() }
    }

}
