package com.calrelix.hiddenleaf.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha

/** The event log: saved to Downloads, then offered to the share sheet or shown as saved. */
@Composable
fun LogCard(vm: AppViewModel) {
    val ctx = LocalContext.current
    // Each saved log comes back here once; the share sheet gets it with read access.
    LaunchedEffect(Unit) {
        vm.logShare.collect { uri ->
            runCatching { shareLog(ctx, uri) }
        }
    }
    SectionCard(stringResource(R.string.log_title), Icons.AutoMirrored.Rounded.Article, tint = Konoha.sasukeBlueLight) {
        Hint(stringResource(R.string.log_text))
        FilledTonalButton(onClick = { vm.exportLog() }) {
            Icon(Icons.Rounded.Share, null); Spacer(Modifier.size(6.dp))
            Text(stringResource(R.string.log_send))
        }
        FilledTonalButton(onClick = { vm.exportLogAndShare() }) {
            Icon(Icons.Rounded.Save, null); Spacer(Modifier.size(6.dp))
            Text(stringResource(R.string.log_export))
        }
    }
}
