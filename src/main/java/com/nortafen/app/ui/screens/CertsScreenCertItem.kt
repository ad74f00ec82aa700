/*
 * Draws one certificate card in the lazy list, inside a padded box. It forwards the certificate's
 * id to onOpenCert when the card's trailing lambda runs, which the caller uses to open that
 * certificate.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.nortafen.app.data.Certificate

internal class CertsScreenCertItem(
    private val rows: List<Certificate>,
    private val onOpenCert: (certId: Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) =
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The index must be a valid position in rows, or the lookup throws while the card is
            // being built.
            CertCard(rows[index]) {
                onOpenCert(rows[index].id)
            }
        }
}
