/*
 * Shows a confirmation dialog for the GPU profile offer held in the view model's gpuOffer flow,
 * and renders nothing while that flow holds null. The offer's fields become a list of localized
 * bullet lines, shown under a line naming the GPU and its tier. The confirm button calls
 * acceptGpuOffer, while the dismiss button and any dismiss request both call declineGpuOffer. The
 * dialog keeps no state of its own, so whether it shows follows only the flow's current value.
 */
package com.calrelix.hiddenleaf.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.R

/**
 * Prompt offering the tuned GPU profile detected for this device.
 * Accepting or declining is handed to the view model.
 */
@Composable
fun GpuOfferDialog(vm: AppViewModel) {
    val offerState by vm.gpuOffer.collectAsStateWithLifecycle()
    // A null offer means nothing to prompt, so the composable returns before building any UI.
    val offer = offerState ?: return

    // Plain-language summary of what the offered profile turns on.
    val summary = buildList {
        // scale4 counts quarter steps: 8 gives "2x", and 6 fails the %4 check and gives 6/4.0, so
        // "1.5x".
        add(stringResource(R.string.gpu_opt_resolution, if (offer.scale4 % 4 == 0) "${offer.scale4 / 4}x" else "${offer.scale4 / 4.0}x"))
        // Any fpsMode above 50 picks the 60 line. For example, 60 shows it and 30 shows the off
        // line.
        add(stringResource(if (offer.fpsMode > 50) R.string.gpu_opt_interp_60 else R.string.gpu_opt_interp_off))
        // This line is left out entirely when lightMode is zero. The filter line below is always
        // added.
        if (offer.lightMode != 0) add(stringResource(R.string.gpu_opt_light_on))
        add(stringResource(R.string.gpu_opt_filter))
    }

    AlertDialog(
        onDismissRequest = { vm.declineGpuOffer() },
        confirmButton = { Button(onClick = { vm.acceptGpuOffer() }) { Text(stringResource(R.string.gpu_offer_yes)) } },
        dismissButton = { TextButton(onClick = { vm.declineGpuOffer() }) { Text(stringResource(R.string.gpu_offer_no)) } },
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        title = { Text(stringResource(R.string.gpu_offer_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    stringResource(R.string.gpu_offer_found, offer.gpu, tierName(offer.tier)),
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(stringResource(R.string.gpu_offer_apply), style = MaterialTheme.typography.bodyMedium)
                summary.forEach {
                    Text(
                        "\u2022  $it",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(
                    stringResource(R.string.gpu_offer_later),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    )
}
