package com.calrelix.hiddenleaf

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.calrelix.hiddenleaf.ui.components.BusyBar
import com.calrelix.hiddenleaf.ui.components.NinjaIcons
import com.calrelix.hiddenleaf.ui.components.leafBackground
import com.calrelix.hiddenleaf.ui.screens.AboutScreen
import com.calrelix.hiddenleaf.ui.screens.CheatsScreen
import com.calrelix.hiddenleaf.ui.screens.ControlsScreen
import com.calrelix.hiddenleaf.ui.screens.DebugScreen
import com.calrelix.hiddenleaf.ui.screens.DriversScreen
import com.calrelix.hiddenleaf.ui.screens.HomeScreen
import com.calrelix.hiddenleaf.ui.screens.ModsScreen
import com.calrelix.hiddenleaf.ui.screens.MoreScreen
import com.calrelix.hiddenleaf.ui.screens.OnlineScreen
import com.calrelix.hiddenleaf.ui.screens.SettingsScreen
import com.calrelix.hiddenleaf.ui.screens.TexturesScreen
import com.calrelix.hiddenleaf.ui.screens.GpuOfferDialog
import com.calrelix.hiddenleaf.ui.screens.LastRunDialog
import com.calrelix.hiddenleaf.ui.screens.TexFailDialog
import com.calrelix.hiddenleaf.ui.screens.UpdateDialog
import com.calrelix.hiddenleaf.ui.screens.WhatsNewDialog
import com.calrelix.hiddenleaf.ui.theme.HiddenLeafTheme
import com.calrelix.hiddenleaf.ui.theme.Konoha
import kotlinx.coroutines.flow.first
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

/**
 * Root scaffold: navigation bar or side rail plus NavHost. Lifecycle hooks
 * live here so they run regardless of which page is showing.
 */
@Composable
fun HiddenLeafApp(vm: AppViewModel, startPage: Pair<String, Long>? = null) {
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    val currentTab = Dest.tabOf(backStack?.destination?.route)
    val snackbar = remember { SnackbarHostState() }
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Adaptive nav: a side rail on tablets/landscape; the bottom bar on phones.
    val wide = LocalConfiguration.current.screenWidthDp >= 600

    // showSnackbar suspends until the snackbar is dismissed, so queued messages are shown one at a
    // time for as long as this composition lives.
    LaunchedEffect(Unit) { vm.messages.collect(snackbar::showSnackbar) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // ON_RESUME also fires on the first start, so these three checks run at launch and on
        // every return to the foreground.
        vm.refreshAll(); vm.resumeUpdate(); vm.checkLastRun()
    }

    // The dialogs are composed at the root, so each can appear over whichever page is showing.
    UpdateDialog(vm)
    WhatsNewDialog(vm)
    GpuOfferDialog(vm)
    LastRunDialog(vm)
    TexFailDialog(vm)

    fun go(dest: Dest) = selectTab(nav, dest)

    // Open a sub-screen (part of More): don't touch the tab state.
    fun open(dest: Dest) =
        nav.navigate(dest.route) { launchSingleTop = true }

    // Jump to the requested start page once the graph exists; pages outside
    // the bar open on top of More.
    LaunchedEffect(startPage) {
        // A null startPage or an unknown route does nothing. The effect is keyed on the whole
        // Pair, so a request for the same route with a different Long runs again.
        val dest = Dest.entries.firstOrNull { it.route == startPage?.first }
            ?: return@LaunchedEffect
        // The NavHost sets the graph when the Scaffold lays out its content, after this effect
        // starts: wait for its first entry.
        nav.currentBackStackEntryFlow.first()
        // Pages outside the bar go through More first, so Back from them returns to the More menu.
        if (dest.inBar) go(dest)
        else { go(Dest.MORE); open(dest) }
    }

    // The whole canvas gets a leaf background tinted with the theme's two accents.
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxSize()
            .background(scheme.background)
            .leafBackground(scheme.primary, scheme.secondary),
    ) {
        if (wide) {
            SideScroll(currentTab) { go(it) }
        }
        Scaffold(
            containerColor = Color.Transparent,
            snackbarHost = { SnackbarHost(snackbar) },
            bottomBar = {
                Column { // busy indicator above the nav bar
                    BusyBar(busy)
                    // On wide screens the side rail replaces the nav bar, but BusyBar stays in the
                    // bottom slot either way.
                    if (!wide) Surface(color = scheme.surfaceContainerLowest.copy(alpha = 0.94f)) {
                        BottomBarContent(currentTab, nav)
                    }
                }
            },
        ) { padding ->
            // Content is capped at 760dp and centered on wide screens.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
                // widthIn(max = 760.dp) together with the TopCenter Box keeps pages from
                // stretching across tablets.
                NavHost(
                    navController = nav,
                    startDestination = Dest.HOME.route,
                    modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(),
                ) {
                    composable(Dest.HOME.route) { HomeScreen(vm) }
                    composable(Dest.ONLINE.route) { OnlineScreen(vm, nav) }
                    composable(Dest.CONTROLS.route) { ControlsScreen(vm) }
                    composable(Dest.SETTINGS.route) { SettingsScreen(vm) }
                    composable(Dest.MORE.route) { MoreScreen(nav) }
                    // This one lambda is shared by all sub-screens and pops a single entry.
                    val back: () -> Unit = { nav.popBackStack() }
                    composable(Dest.TEXTURES.route) { TexturesScreen(back, vm) }
                    composable(Dest.MODS.route) { ModsScreen(back, vm) }
                    composable(Dest.DRIVERS.route) { DriversScreen(back, vm) }
                    composable(Dest.CHEATS.route) { CheatsScreen(back, vm) }
                    composable(Dest.DEBUG.route) { DebugScreen(back, vm) }
                    composable(Dest.ABOUT.route) { AboutScreen(back, vm) }
                }
            }
        }
    }
}

// Tab switch: save+restore tab state, single instance. Selecting MORE
// while on one of its sub-screens pops back to the More menu instead.
private fun selectTab(nav: NavController, dest: Dest) {
    // Re-selecting More while on one of its sub-screens pops back to the More menu. inclusive
    // = false keeps the More entry itself, so the user lands on the menu and not on the tab
    // before it.
    if (dest == Dest.MORE &&
        Dest.tabOf(nav.currentDestination?.route) == Dest.MORE &&
        nav.currentDestination?.route != Dest.MORE.route
    ) {
        nav.popBackStack(Dest.MORE.route, inclusive = false)
        return
    }
    // Popping up to the start destination with saveState keeps the back stack from growing
    // with every tab switch. restoreState brings back the stack saved for the target tab, and
    // launchSingleTop avoids a second copy of a tab that is already on top.
    nav.navigate(dest.route) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Phone bottom bar: the bar destinations in a row, switching tabs as the side rail does. */
@Composable
private fun BottomBarContent(current: Dest?, nav: NavController) {
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        Dest.bar.forEach { dest ->
            NavItem(dest, dest == current, Modifier.weight(1f)) { selectTab(nav, dest) }
        }
    }
}

/** Wide-layout side rail listing the bar destinations vertically. */
@Composable
private fun SideScroll(current: Dest?, onSelect: (Dest) -> Unit) {
    // The background and wood edge come before windowInsetsPadding, so they cover the area under
    // the system bars. Scrolling starts inside the insets.
    Column(
        Modifier
            .fillMaxHeight()
            .width(92.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = 0.85f))
            // Rolled wood edge on the content (right) side
            .drawBehind { drawRect(Konoha.wood, Offset(size.width - 3.dp.toPx(), 0f), Size(3.dp.toPx(), size.height)) }
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical + WindowInsetsSides.Start))
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val heightDp = LocalConfiguration.current.screenHeightDp
        // The leaf icon is shown only at 420dp of height or more, which leaves room for the items
        // on short landscape screens.
        if (heightDp >= 420) {
            Icon(
                NinjaIcons.leaf, null,
                Modifier.padding(bottom = 8.dp).size(30.dp),
                tint = Konoha.leeGreen,
            )
        }
        Dest.bar.forEach { dest ->
            NavItem(dest, dest == current, Modifier.width(80.dp), 3.dp) { onSelect(dest) }
        }
    }
}

/**
 * Navigation item: icon on a cut-corner indicator (orange gradient when
 * selected) above a one-line label.
 */
@Composable
private fun NavItem(
    dest: Dest,
    selected: Boolean,
    modifier: Modifier,
    verticalPad: Dp = 5.dp,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The same shape clips both the ripple and the indicator, so they match.
    val shape = CutCornerShape(topStart = 10.dp, bottomEnd = 10.dp)
    Column(
        modifier.clip(shape).clickable(onClick = onClick).padding(vertical = verticalPad),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .clip(shape)
                .background(
                    // Selected item gets the orange gradient
                    if (selected) Brush.horizontalGradient(
                        listOf(Konoha.narutoOrangeDeep, Konoha.narutoOrange),
                    ) else Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent)),
                )
                .padding(horizontal = 16.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Icon(
                dest.icon, null, Modifier.size(24.dp),
                tint = if (selected) Konoha.narutoBlack else scheme.onSurfaceVariant,
            )
        }
        // With the 80dp rail item width, long labels are cut to one line with an ellipsis instead
        // of wrapping.
        Text(
            stringResource(dest.label),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
            color = if (selected) scheme.primary else scheme.onSurfaceVariant,
        )
    }
}
