package com.calrelix.hiddenleaf.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.BuildConfig
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.REPO_URL
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha

/** More → About: version, the repository, a manual update check and this version's changelog. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AboutScreen(back: () -> Unit, vm: AppViewModel) {
    val uri = LocalUriHandler.current
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BackTitle(back, stringResource(R.string.about), stringResource(R.string.ln_more_about))

        SectionCard(stringResource(R.string.app_name), Icons.Rounded.Info, tint = Konoha.narutoOrange) {
            Text(stringResource(R.string.about_version_build, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
                style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.about_text), style = MaterialTheme.typography.bodyMedium)
            Hint(stringResource(R.string.about_author))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The answer comes as a message, or as the update dialog when there is one.
                FilledTonalButton(onClick = { vm.checkForUpdate(true) }) { Text(stringResource(R.string.check_updates)) }
                OutlinedButton(onClick = { vm.openCurrentChangelog() }) { Text(stringResource(R.string.update_changelog_btn)) }
            }
        }

        SectionCard(stringResource(R.string.github_repo), Icons.Rounded.Code, tint = Konoha.chakraBlue) {
            Hint(REPO_URL)
            // No browser leaves the tap without effect instead of crashing the page.
            OutlinedButton(onClick = { runCatching { uri.openUri(REPO_URL) } }) { Text(stringResource(R.string.github_repo)) }
        }
    }
}
