/*
 * Groups a downloaded catalog file with its media kind and categories.
 */
package com.brirotix.player

import com.brirotix.player.domain.MediaKind

internal data class DownloadedCatalog(
    val kind: MediaKind,
    val file: CatalogDownload,
    val categories: Map<String, String>,
)
