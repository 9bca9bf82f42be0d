package com.calrelix.hiddenleaf.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.ui.components.ScreenTitle

/** The title of a page opened from More, with the back arrow it was given. */
@Composable
fun BackTitle(back: () -> Unit, title: String, subtitle: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = back) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.ln_back), tint = MaterialTheme.colorScheme.onSurface) }
        ScreenTitle(title, subtitle)
    }
}
