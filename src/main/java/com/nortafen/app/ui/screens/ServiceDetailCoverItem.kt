/*
 * Shows a product's cover image as a full-width 16:9 item in a lazy list, cropped to fill that
 * box, with the product name as its content description.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.nortafen.app.data.Product
import com.nortafen.app.ui.RemoteImage

internal class ServiceDetailCoverItem(private val product: Product) {
    @Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        RemoteImage(
                url = product.cover,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                contentDescription = product.name,
                contentScale = ContentScale.Crop
            )
    }
}
