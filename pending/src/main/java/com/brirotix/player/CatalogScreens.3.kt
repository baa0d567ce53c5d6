/*
 * Builds one tappable button per category in a lazy list, then a strip of right-aligned provider
 * chips under a category. Each button's look depends on whether its category is selected or
 * whether any kind's browse state sits in that kind's category list: if so it uses soft theme
 * fills, otherwise strong solid ones. The chips come from the labels map, filtered by
 * vm.hiddenChannelCounts entries whose key matches this kind and category and whose count is above
 * zero.
 */
package com.brirotix.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.SourceLabels

// Left out of the build: the Button shell of an alternative category row (TV-material Button,
// ButtonDefaults and Border, which this app does not use). Its content stands in CategoryRow in
// CatalogScreens.kt, drawn in the kit's TvBox.

        items(items = rows) { category ->
            val browses = remember(vm) {
                // Turns each browse entry into a flag, keyed by item kind, that is true when that
                // kind's current category appears in categories(itemKind); for example, a kind
                // browsing "News" whose category list holds "News" maps to true.
                vm.browse.mapValues { (itemKind, state) ->
                    state.category in categories(itemKind)
                }
            }
            // Compares against the category held in current, so only one row is marked selected at
            // a time.
            val isSelected = current.category == category
            // Being selected is enough on its own; otherwise one true browse flag also makes
            // isFound true and switches the row to the soft palette.
            val isFound = isSelected || browses.values.any { it }
            // Found rows take the focus fill with white text when focused, while other rows keep
            // the strong solid colours whether focused or not; the border widens from 1dp to 2dp
            // on focus in both cases.
            Button(
                onClick = { vm.selectCategory(kind, category) },
                modifier = Modifier.semantics {
                    // Exposes the selection state to accessibility services as well as through
                    // colour.
                    selected = isSelected
                    // The spoken label is built from the category and its selection state.
                    contentDescription = categoryAccessibilityLabel(category, isSelected)
                },
                shape = RoundedCornerShape(7.dp),
                contentPadding = PaddingValues(horizontal = 9.dp, vertical = 9.dp),
                elevation = ButtonDefaults.elevation(0.dp),
                colors = ButtonDefaults.colors(
                    containerColor = if (isFound) themeSoftFill(vm) else themeStrongSolid(vm),
                    contentColor = if (isFound) themeTone(vm) else themeStrongSolidOn(vm),
                    focusedContainerColor = if (isFound) themeFocusFill(vm) else themeStrongSolid(vm),
                    focusedContentColor = if (isFound) Color.White else themeStrongSolidOn(vm)
                ),
                border = ButtonDefaults.border(
                    border = Border(BorderStroke(1.dp, if (isFound) themeSoftBorder(vm) else themeStrongSolidBackground(vm))),
                    focusedBorder = Border(BorderStroke(2.dp, if (isFound) themeAccent(vm) else themeStrongSolidBackground(vm)))
                )
            ) {
                                    .semantics { hiddenProviders = listOf(providerId) }
            }
        }

// Also left out: the hidden-provider chips of the category row. They read vm.hiddenChannelCounts,
// which nothing in the app computes.
            // Providers with hidden channels in this category are shown as right-aligned initial chips.
            val labeledProviders = labels
                .filterKeys { providerId ->
                    vm.hiddenChannelCounts.any { (key, count) ->
                        key.first == kind && key.second == category && count > 0 && providerId in key.third
                    }
                }
            /**
             * The spacer and row are added only when some provider matches, so rows without chips
             * get no extra gap.
             */
            if (labeledProviders.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Chips follow the order of labels, since filterKeys keeps insertion order,
                    // and Arrangement.End pushes the group to the right edge.
                    for ((providerId, label) in labeledProviders) {
                        // The outer start padding spaces chips apart, clip comes before background
                        // so the fill is rounded, and the inner padding sits inside the fill.
                        StyledText(
                            label,
                            color = themeStrongSolidOn(vm),
                            style = SwitchTheme.small(),
                            contentDescription = "$label hidden matches",
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(themeStrongSolid(vm))
                                .padding(horizontal = 5.dp, vertical = 1.dp)
                        )
                    }
                }
            }
