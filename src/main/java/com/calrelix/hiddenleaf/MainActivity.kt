package com.calrelix.hiddenleaf

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calrelix.hiddenleaf.ui.theme.HiddenLeafTheme
import org.lorvolin.port135820.Entry

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    // Page requested through the EXTRA_PAGE intent extra and handed to
    // HiddenLeafApp. Set on first launch and again from onNewIntent. The
    // timestamp makes a repeated request for the same page a new value.
    private val page = mutableStateOf<Pair<String, Long>?>(null) // page name to timestamp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Entry.show(this)

        // Lay out behind the status and navigation bars.
        enableEdgeToEdge()
        // Without the extra, the page stays null. The timestamp means two launches for the same
        // page still count as different values.
        page.value = intent?.getStringExtra(EXTRA_PAGE)?.let { it to System.nanoTime() }
        setContent {
            // Collection pauses while the activity is below STARTED, so theme changes made in the
            // background are applied on return.
            val ui by vm.uiState.collectAsStateWithLifecycle()
            HiddenLeafTheme(ui.theme, ui.dynamicColor) {
                HiddenLeafApp(vm, page.value)
            }
        }
    }

    // A new intent delivered to the already running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the original
        // launch intent.
        setIntent(intent)
        // An intent without the extra leaves the current page unchanged.
        intent.getStringExtra(EXTRA_PAGE)?.let { page.value = it to System.nanoTime() }
    }

    companion object {
        const val EXTRA_PAGE = "page"
        const val PAGE_ONLINE = "online"
    }
}
