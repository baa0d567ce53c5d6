/*
 * Draws an interactive TV guide for the channels of the section's selected source. The grid covers
 * a window of programmes that starts on a quarter hour, and the guide also has a sort picker, an
 * optional category filter and a detail panel for the selected programme. InteractiveGuide keeps
 * the clock and the window start in remembered state holders. It hands those holders to
 * focusKeyHandler and GuideRowBoxContent, which can move them, while the selected channel, time
 * and sort live in vm.guidePosition. guideEvent builds reminder events whose ids start with
 * "guide-", which is the prefix the pending-notification effect filters on.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.GuideWindow
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UnifiedLibrary
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.Programme
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.Sport
import com.brirotix.player.domain.SportEvent

import java.time.Instant


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The id hashes the channel's item key, the start and the title, so the same programme on the same
 * channel always maps to the same event id. The "guide-" prefix marks it as coming from the guide.
 */
fun guideEvent(entry: Entry, p: Programme): SportEvent =
    SportEvent(
        "guide-" + ProviderUrls.stableId("${ProfileRules.itemKey(entry)}|${p.start}|${p.title}"),
        Sport.OTHER,
        p.title,
        p.start,
        p.stop,
        p.description,
        listOf(entry)
    )

/**
 * The window start is held in epoch seconds: it is multiplied by 1000 for updatedAt and passed to
 * Instant.ofEpochSecond for the column labels.
 */
@Composable
fun InteractiveGuide(vm: DemoViewModel) {
    val position = vm.guidePosition
    val snapshot = vm.library
    val sourceId = vm.sectionSource(Page.GUIDE)
    // The state object itself is kept, not just its delegate, because the key handler and the row
    // content receive nowState and may reset the clock.
    val nowState = remember { mutableStateOf(Instant.now()) }
    var now by nowState
    // Keyed on sourceId, so switching source resets the window to the quarter hour containing the
    // current clock.
    val startState = remember(sourceId) { mutableLongStateOf(GuideWindow.quarter(now)) }
    var start by startState
    // Refresh the clock every 30 s and keep the window from falling behind the current quarter hour
    LaunchedEffect(sourceId) {
        while (true) {
            delay(30000L)
            now = Instant.now()
            // The window only moves forward. A start the user has already pushed later with "2 h"
            // is left alone, and only a window that has fallen behind is snapped to the current
            // quarter.
            if (start < GuideWindow.quarter(now)) {
                start = GuideWindow.quarter(now)
            }
        }
    }
    // The window end is exclusive; programmes are kept only when their start is strictly below it.
    val end = start + GuideWindow.SPAN
    // Both values reset on a new snapshot or source. channelsReady stays false until the sorting
    // effect finishes, so other effects can tell an empty list that is still loading from a real
    // empty result.
    var allChannels by remember(snapshot, sourceId) { mutableStateOf(emptyList<Entry>()) }
    var channelsReady by remember(snapshot, sourceId) { mutableStateOf(false) }

    // The member of the channel's group that belongs to the selected source, or the entry itself
    fun real(e: Entry): Entry =
        snapshot.group(e)?.members?.firstOrNull { it.item.sourceId == sourceId } ?: e

    // Unions the categories of every group member that belongs to the selected source; an entry
    // with no group yields an empty set.
    fun sourceCategories(e: Entry): Set<String> =
        snapshot.group(e)?.members
            ?.filter { it.item.sourceId == sourceId }
            ?.flatMap { it.item.categories }
            ?.toSet()
            ?: emptySet()

    // The A–Z and Z–A keys fall through to the else branch and are shown as they are.
    fun orderLabel(value: String): String = when (value) {
        "Default" -> vm.tr("Predeterminado", "Default")
        "EPG" -> vm.tr("Con guía primero", "With guide first")
        "Favorites" -> vm.tr("Favoritos primero", "Favorites first")
        else -> value
    }

    val favorites = vm.favorites()
    // now and start are keys, so the list is rebuilt after each 30 s tick and each window move.
    // This matters because the EPG order depends on both.
    LaunchedEffect(snapshot, sourceId, position.sort, vm.sourceRevision, favorites, now, start) {
        channelsReady = false
        val saved = favorites.map { it.item.id }.toSet()
        val sort = position.sort
        // Sorting and the per-channel cache reads run off the main thread; the result replaces the
        // list in one assignment.
        allChannels = withContext(Dispatchers.Default) {
            val list = snapshot.channels(sourceId)
            when (sort) {
                "A–Z" -> list.sortedBy { it.item.title.lowercase() }
                "Z–A" -> list.sortedByDescending { it.item.title.lowercase() }
                "Favorites" -> list.sortedByDescending { it.item.id in saved }
                "EPG" -> list.sortedByDescending { e ->
                    vm.repo.remote.cache.programmes(real(e)).any {
                        // Counts a channel when any alive programme overlaps [start, end), with a
                        // missing stop treated as 30 minutes. Example: in a 10:00–12:00 window, a
                        // 11:50 programme with no stop ends at 12:20, which is after start, so it
                        // counts.
                        GuideWindow.alive(it, now) && it.start.epochSecond < end &&
                            (it.stop ?: it.start.plusSeconds(1800L)).epochSecond > start
                    }
                }

                else -> list
            }
        }
        channelsReady = true
    }
    // The category filter only applies in the "Categories" view; the "Classic" view always shows
    // every channel.
    val grouped = vm.setting("guide-view", "Classic") == "Categories"
    val category = vm.setting("guide-category-$sourceId", "__all__")
    val categoryNames = remember(allChannels, snapshot, sourceId) {
        val present = allChannels.flatMap { sourceCategories(it) }.distinct()
        val order = sourceId?.let { vm.repo.remote.categoryOrder(it, MediaKind.CHANNEL) } ?: emptyList()
        // The source's stored order comes first, then any unlisted categories in the order they
        // were first seen. Example: order [News, Sports] and present [Kids, News] give [News,
        // Kids].
        order.filter { it in present } + present.filter { it !in order }
    }
    // A saved category that no longer exists in the source falls back to all channels
    LaunchedEffect(categoryNames, category, channelsReady) {
        // Waiting for channelsReady matters because, while the list is empty and still loading,
        // every saved category would look missing and be cleared.
        if (channelsReady && category != "__all__" && category !in categoryNames) {
            vm.setSetting("guide-category-$sourceId", "__all__")
        }
    }
    val channels = remember(allChannels, grouped, category) {
        if (grouped && category != "__all__") {
            allChannels.filter { category in sourceCategories(it) }
        } else {
            allChannels
        }
    }
    val listState = rememberLazyListState()
    // Open the guide at the programme of a pending reminder notification
    LaunchedEffect(snapshot, vm.features.pendingNotification) {
        val id = vm.features.pendingNotification
        val reminder = id?.let { s ->
            vm.features.store.reminders(vm.profile.id)
                .firstOrNull { it.id == s && it.event.startsWith("guide-") }
        }
        // Without a matching group nothing changes and pendingNotification stays set, so the
        // effect tries again when the snapshot changes.
        val group = reminder?.let { snapshot.group(it.channel) }
        if (reminder != null && group != null) {
            vm.setSetting("section-source-GUIDE", reminder.channel.item.sourceId)
            position.channel = group.entry.item.id
            position.time = reminder.start
            // The window opens at the reminder's quarter hour but never earlier than the current
            // quarter.
            start = GuideWindow.quarter(reminder.start).coerceAtLeast(GuideWindow.quarter(Instant.now()))
            // The focus key embeds the channel id and the start in epoch seconds. Bumping
            // focusNonce then triggers the scroll effect below.
            vm.lastFocus[Page.GUIDE] = "guide-program-${group.entry.item.id}-${reminder.start.epochSecond}"
            vm.features.pendingNotification = null
            vm.focusNonce = vm.focusNonce + 1
        }
    }
    // This effect scrolls only when the last guide focus is a guide key and the target row is off
    // screen. A channel that is missing from the filtered list gives -1 and is skipped.
    LaunchedEffect(vm.focusNonce, channels) {
        if (vm.lastFocus[Page.GUIDE]?.startsWith("guide-") == true) {
            val index = channels.indexOfFirst { it.item.id == position.channel }
            if (index >= 0 && listState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
                listState.scrollToItem(index)
            }
        }
    }
    // These are the stored sort keys, in the order the picker lists them.
    val options = listOf("Default", "A–Z", "Z–A", "Favorites", "EPG")
    Column(Modifier.fillMaxSize(), Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
            SectionSourceAction(vm, Page.GUIDE)
            Action(
                vm,
                "guide-view",
                vm.tr("Filtro: ", "Filter: ") +
                    if (grouped) vm.tr("Por categorías ▾", "By category ▾") else vm.tr("Actual ▾", "Current ▾")
            ) {
                vm.choicePicker = ChoiceRequest(
                    "guide-view",
                    vm.tr("Filtro de la guía", "Guide filter"),
                    listOf("Classic", "Categories"),
                    if (grouped) "Categories" else "Classic",
                    {
                        if (it == "Classic") vm.tr("Actual", "Current")
                        else vm.tr("Por categorías", "By category")
                    },
                    { vm.setSetting("guide-view", it) },
                    vm.page
                )
            }
            if (grouped) {
                Action(
                    vm,
                    "guide-category",
                    vm.tr("Categoría: ", "Category: ") +
                        (if (category == "__all__") vm.tr("Todos", "All") else category) + " ▾",
                    Modifier.widthIn(max = 270.dp),
                    size = 14
                ) {
                    vm.choicePicker = ChoiceRequest(
                        "guide-category",
                        vm.tr("Categorías de la lista", "Source categories"),
                        listOf("__all__") + categoryNames,
                        category,
                        { if (it == "__all__") vm.tr("Todos los canales", "All channels") else it },
                        {
                            // Clearing the selection avoids keeping a channel that the new
                            // category may hide.
                            vm.setSetting("guide-category-$sourceId", it)
                            position.channel = null
                            position.time = null
                        },
                        vm.page
                    )
                }
            }
            // Resets both the clock and the window, and drops the selected time but keeps the
            // selected channel.
            Action(vm, "guide-now", vm.tr("Ahora", "Now"), primary = true) {
                now = Instant.now()
                start = GuideWindow.quarter(now)
                position.time = null
            }
            Action(vm, "guide-next", "2 h ▶") {
                // Advances by exactly one window span; there is no backward step here.
                start = start + GuideWindow.SPAN
            }
            Spacer(Modifier.weight(1f))
            Action(vm, "guide-sort", orderLabel(position.sort) + " ▾") {
                vm.choicePicker = ChoiceRequest(
                    "guide-sort",
                    vm.tr("Orden", "Sort"),
                    options,
                    position.sort,
                    { orderLabel(it) },
                    { position.sort = it },
                    vm.page
                )
            }
        }
        Txt(
            if (sourceId == null) {
                vm.tr(
                    "Sin datos. Actualiza la guía desde Actualizar listas.",
                    "No data. Update the guide from Update sources."
                )
            } else {
                // Converts the window start from seconds to milliseconds for updatedAt, then
                // appends the repository's diagnostic text for the source.
                updatedAt(start * 1000) + " · " + vm.repo.remote.guideDiagnostic(sourceId, vm.english)
            },
            13,
            accent,
            maxLines = 2
        )
        Row(
            Modifier
                .fillMaxWidth()
                .height(24.dp)
        ) {
            Txt(vm.tr("Canal", "Channel"), 16, bold = true, modifier = Modifier.width(220.dp))
            // Eight column labels, each STEP seconds apart. The first one reads "Now" whenever the
            // window starts at or before the current time.
            for (c in 0 until 8) {
                val label = if (c == 0 && start <= now.epochSecond) {
                    vm.tr("Ahora", "Now")
                } else {
                    localTime(Instant.ofEpochSecond(start + c * GuideWindow.STEP))
                }
                Txt(label, 12, accent, modifier = Modifier.weight(1f))
            }
        }
        if (channels.isEmpty()) {
            Txt(
                if (vm.guideLoading) {
                    vm.tr("Abriendo guía guardada…", "Opening saved guide…")
                } else {
                    vm.tr(
                        "No hay programación guardada en esta franja. Puedes volver a Ahora o actualizar la guía desde Actualizar listas.",
                        "No saved programmes in this time window. Return to Now or update the guide from Update sources."
                    )
                },
                16,
                muted,
                maxLines = 2
            )
        }
        LazyColumn(
            Modifier.weight(1f),
            listState,
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Keying rows by item id keeps each row's state when a re-sort reorders the channels.
            itemsIndexed(channels, key = { _, e -> e.item.id }) { i, e ->
                val programmes = remember(e, sourceId, start) {
                    vm.repo.remote.cache.programmes(real(e))
                        .filter { GuideWindow.alive(it, now) && it.start.epochSecond < end }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                    Arrangement.spacedBy(4.dp),
                    Alignment.CenterVertically
                ) {
                    // Programmes that end before the window starts are not drawn; one with no
                    // stop runs to the window end.
                    val visible = programmes.filter { (it.stop?.epochSecond ?: end) > start }
                    TvBox(
                        vm, "guide-channel-${e.item.id}",
                        Modifier.width(220.dp).fillMaxHeight().onPreviewKeyEvent(focusKeyHandler(e, visible, position, vm, nowState, startState)),
                    ) {
                        Txt(e.item.title, 14, bold = true, modifier = Modifier.align(Alignment.CenterStart), maxLines = 1)
                    }
                    BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                        // Gets both the drawn and the unclipped programme lists, plus the row
                        // index and the full channel list alongside the resolved source entry.
                        GuideRowBoxContent(visible, vm, end, e, programmes, position, startState, real(e), i, channels, snapshot, sourceId.orEmpty(), nowState)
                    }
                }
            }
        }
        // The selected programme is found in the full cache by an exact start match with
        // position.time, so it is found even if it lies outside the current window.
        val selected = channels.firstOrNull { it.item.id == position.channel }?.let { e ->
            vm.repo.remote.cache.programmes(real(e)).firstOrNull { it.start == position.time }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .height(70.dp),
            Arrangement.spacedBy(3.dp)
        ) {
            if (selected != null) {
                Txt(selected.title, 18, bold = true, maxLines = 1)
                val stop = selected.stop
                Txt(
                    localTime(selected.start) +
                        (if (stop != null) " – " + localTime(stop) else "") + " · " +
                        if (selected.start > now) vm.tr("OK: crear aviso", "OK: set reminder")
                        else vm.tr("OK: reproducir", "OK: play"),
                    14,
                    accent
                )
            } else {
                Txt(
                    vm.tr(
                        "Selecciona un programa para ver su información.",
                        "Select a programme to view its information."
                    ),
                    14,
                    muted,
                    maxLines = 2
                )
            }
        }
    }
}

/** The channels with a member from [source] (all channels when it is null), in index order. */
private fun UnifiedLibrary.channels(source: String?): List<Entry> = index.kinds.getValue(MediaKind.CHANNEL)
    .filter { e -> source == null || group(e)?.members?.any { it.item.sourceId == source } == true }
