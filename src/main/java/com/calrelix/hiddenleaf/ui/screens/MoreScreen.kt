package com.calrelix.hiddenleaf.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.calrelix.hiddenleaf.Dest
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.ui.components.ScreenTitle

/** More: one row per page outside the bar, with its text; a tap opens the page on top of More. */
@Composable
fun MoreScreen(nav: NavController) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ScreenTitle(stringResource(R.string.ln_nav_more), stringResource(R.string.ln_more_sub))
        Dest.more.forEach { dest ->
            Card(
                Modifier.fillMaxWidth().clickable { nav.navigate(dest.route) { launchSingleTop = true } },
                shape = MaterialTheme.shapes.medium,
                colors = CardDefaults.cardColors(
                    MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.92f), MaterialTheme.colorScheme.onSurface,
                ),
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    val tint = MaterialTheme.colorScheme.primary
                    Box(Modifier.size(40.dp).background(tint.copy(alpha = 0.16f), CircleShape),
                        contentAlignment = Alignment.Center) {
                        Icon(dest.icon, null, Modifier.size(22.dp), tint = tint)
                    }
                    Spacer(Modifier.size(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(dest.label), style = MaterialTheme.typography.titleMedium)
                        if (dest.text != 0) Hint(stringResource(dest.text))
                    }
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null)
                }
            }
        }
    }
}
