// The views of team_key_management_fragment that TeamKeyManagementFragment uses, looked up on
// the fragment's view (the Gradle-only synthetic-views plugin made these).
package kotlinx.android.synthetic.main.team_key_management_fragment

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.server.auditor.ssh.client.R

val Fragment.keys_recycler: RecyclerView
    get() = requireView().findViewById(R.id.keys_recycler)

val Fragment.keys_swipe_refresh_layout: SwipeRefreshLayout
    get() = requireView().findViewById(R.id.keys_swipe_refresh_layout)

val Fragment.toolbar: Toolbar
    get() = requireView().findViewById(R.id.toolbar)
