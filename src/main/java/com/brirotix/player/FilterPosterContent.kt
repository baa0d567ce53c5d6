/*
 * Builds the content lambda for one entry's tile: a column holding a poster box above a text
 * caption. The poster box is sized from pictureHeight at a 2:3 width-to-height ratio. A heart
 * badge is drawn in its top-end corner when the view model reports the entry as a favourite. Test
 * tags built from entry.item.id let UI tests find each tile's picture and heart.
 */
package com.brirotix.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.brirotix.player.domain.Entry

/**
 * Returns a composable BoxScope lambda instead of drawing at once, so the caller picks the hosting
 * box. Every argument is captured by the lambda.
 */
internal fun FilterPosterContent(
    pictureHeight: Dp,
    entry: Entry,
    providers: String,
    vm: DemoViewModel
): @Composable BoxScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize().padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Width is two thirds of height. For example, a pictureHeight of 150.dp gives a 100.dp
            // wide box.
            Box(
                modifier = Modifier
                    .height(pictureHeight)
                    .width(pictureHeight * 2 / 3)
                    .testTag("filter-picture-" + entry.item.id),
                contentAlignment = Alignment.Center
            ) {
                // The poster fills the box. Children declared after it, such as the heart badge,
                // draw on top of it.
                Poster(vm.posterEntry(entry), Modifier.fillMaxSize())
                // Read so that favourite changes trigger recomposition.
                vm.stateRevision
                // When isFavorite is false, no badge is composed and the box holds only the
                // poster.
                if (vm.isFavorite(entry)) {
                    // align(TopEnd) is available because this Box sits in the outer Box's scope. A
                    // 90% opaque Background fill with 7.dp rounded corners lies under the icon,
                    // inset by 4.dp of padding.
                    Box(
                        modifier = Modifier.align(Alignment.TopEnd)
                            .background(Background.copy(alpha = .9f), RoundedCornerShape(7.dp))
                            .padding(4.dp)
                            .testTag("filter-heart-" + entry.item.id)
                    ) {
                        Symbol(
                            glyph = Glyph.HEART,
                            contentDescription = vm.tr("Favorito", "Favorite"),
                            modifier = Modifier.size(19.dp),
                            tint = Accent
                        )
                    }
                }
            }
            // Providers are shown in brackets before the title, so providers "A, B" and title "X"
            // give "[A, B] X". The text wraps to at most two lines across the column width.
            Txt(
                text = "[$providers] ${entry.item.title}",
                size = 12,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 2
            )
        }
}
