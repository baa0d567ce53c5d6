package com.brirotix.player

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Episode
import com.brirotix.player.domain.EpisodeRef
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackEngines
import com.brirotix.player.domain.PlaybackRetry
import com.brirotix.player.domain.PlaybackRules
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.RetryNotice
import com.brirotix.player.domain.UiLanguages
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class DemoViewModel(application: Application) : AndroidViewModel(application) {
private val repo = DemoRepository(application)
private val retryNotice = RetryNotice()
private var foregroundActive = true
private var startedTitle = false
private var pendingRetry = 0
private var playbackConfirmed = false
private var playbackStartedAt = 0L
private var playbackReturnFocus: String? = null
private var playbackCatalogReturn: Entry? = null
private var seekTarget: Long? = null
private var seekSince = 0L
private var seekRecoveries = 0
private var endedSession: Session? = null
private var detailsJob: Job? = null
private var detailSerial = 0
private val alternative = AlternativePlayback(application, repo.remote.okHttp)
private val videoCompatibility = VideoCompatibility(application)
private val player = ExoPlayer.Builder(application).build()
private val features = AppFeatures(application, repo)
private val backStack = mutableListOf<Page>()
private var library = UnifiedLibrary()
private val lastFocus = mutableMapOf<Page, String>()
private val pictures = PlaybackPictures(player, retryNotice, scope = viewModelScope)
private var lastInteraction = 0L
private var liveFull = false
private var recentAttempt: RecentAttempt? = null

fun start(
entry: Entry,
episode: Episode? = null,
live: Boolean = false,
restart: Boolean = false,
force: Boolean = false,
preview: Boolean = false,
resumeAt: Long? = null,
engine: String? = null
) {
if (updatingCatalogs) return
// Unified entries are resolved to a concrete source entry, and start runs again with the same
// arguments.
if (entry.item.sourceId == "@unified") {
start(resolved(entry), episode, live, restart, force, preview, resumeAt, engine)
return
}
if (!canPlay(entry) || (preview && !ProfileRules.recentAllowed(entry, profile, adultVisible))) return
val url = episode?.locator ?: entry.locator
if (url.isNullOrBlank()) {
val text = tr("La fuente no entreg\u00f3 un enlace reproducible.",
"The source did not provide a playable link.")
if (preview) status = text else failPlayback(entry, episode, live, text)
return
}
try {
ProviderUrls.validate(url)
} catch (e: Exception) {
val text = message(e)
if (preview) status = text else failPlayback(entry, episode, live, text)
return
}
val config = repo.remote.config(entry.item.sourceId) ?: return
val manuallySeen = if (!preview) features.clearForPlayback(entry, episode) else false
if (!preview) {
library.group(entry)?.let { repo.prefer(it, entry) }
}
if (!preview && page != Page.PLAYER) {
playbackReturnFocus = lastFocus[page]
// Only non-channel entries opened from HOME, MOVIES or SERIES remember a catalog to return to.
playbackCatalogReturn = if (entry.item.kind != MediaKind.CHANNEL &&
listOf(Page.HOME, Page.MOVIES, Page.SERIES).contains(page)) entry else null
if (page == Page.HOME && playbackCatalogReturn != null) {
restorePlaybackCatalog(entry)
page = kindPage(entry.item.kind)
playbackReturnFocus = "entry-" + library.group(entry)?.entry?.item?.id
}
}
// The seek is cleared and progress saved before the engines stop, while the old position can still
// be read.
seekTarget = null
saveProgress()
alternative.stop()
pictures.newSession()
videoCompatibility.begin()
player.stop()
playbackConfirmed = false
recentAttempt = RecentAttempt(profile.id, entry.item.sourceId, entry.item.id,
repo.recents(entry.item.sourceId), repo.recentTime(entry.item.sourceId, entry.item.id))
session = Session(entry, episode, live, preview)
if (live) {
if (!listOf(Page.GUIDE, Page.SPORTS).contains(page)) {
repo.remote.cache.retainGuideChannel(entry)
}
loadSavedGuides()
}
loadingPlayback = true
retryNumber = 0
pendingRetry = 0
playbackStartedAt = System.currentTimeMillis()
playbackError = null
tracks = emptyList()
startedTitle = false
titleUntil = 0L
playerPanel = null
val chosen = engine ?: PlaybackEngines.select(setting("playback-engine", "Principal"), repo.playbackEngine(entry))
// Live streams, restarts and titles just cleared by clearForPlayback always start at 0.
val resume = if (!live && !restart && !manuallySeen) {
resumeAt ?: PlaybackRules.resume(savedProgress(entry, episode))
} else {
0L
}
// Each begin() issues a new token; retry callbacks from an earlier start check it and stop
// updating the retry counters.
val playbackToken = retryNotice.begin()
// ExoPlayer's items are cleared so the two engines never play at once.
if (chosen == "Alternativo") {
player.clearMediaItems()
alternative.open(url, resume)
if (!preview) {
stateRevision++
interact()
// Live playback started from LIVE or SPORTS stays on that page. Otherwise the current page is
// pushed so Back returns to it.
if ((!live || !listOf(Page.LIVE, Page.SPORTS).contains(page)) && page != Page.PLAYER) {
backStack.add(page)
page = Page.PLAYER
}
if (page == Page.PLAYER) {
lastFocus[Page.PLAYER] = "player-play"
}
focusNonce++
}
return
}
val builder = MediaItem.Builder()
.setUri(Uri.parse(url))
.setMediaId(episode?.id ?: entry.item.id)
// The suffix is checked without the query string, and an output=m3u8 parameter also counts.
// Setting the MIME type lets the factory build an HLS source for URLs without the extension.
if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true) ||
url.contains("output=m3u8", ignoreCase = true)) {
builder.setMimeType("application/x-mpegURL")
}
val media = builder.build()
val client = PlaybackClients.create(config, live)
val factory = DefaultMediaSourceFactory(OkHttpDataSource.Factory(client))
.setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy(3) {
override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
// The HTTP status can be wrapped in other exceptions, so the whole cause chain is searched.
val response = generateSequence<Throwable>(info.exception) { it.cause }
.filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
.firstOrNull()
val parserFailure = generateSequence<Throwable>(info.exception) { it.cause }
.any { it is ParserException }
if (!PlaybackRetry.allowed(info.errorCount, response?.responseCode, parserFailure)) {
// TIME_UNSET tells ExoPlayer not to retry, so the load error reaches the player.
return C.TIME_UNSET
}
// The policy is called off the main thread, so the counter update is posted to viewModelScope and
// dropped if another start or stopSession has begun since.
viewModelScope.launch {
if (retryNotice.isCurrent(playbackToken)) {
pendingRetry = info.errorCount
retryNumber = info.errorCount
}
}
if (response == null || response.responseCode != 429) {
// Live streams wait until at least five seconds after playback started.
return if (live) {
// Example: 1.2 s after start with a default delay of 1000 ms, the wait is max(1000, 3800) = 3800
// ms.
maxOf(super.getRetryDelayMsFor(info), 5000L - (System.currentTimeMillis() - playbackStartedAt))
} else {
super.getRetryDelayMsFor(info)
}
}
// Too many requests: honour Retry-After (in seconds, at most two minutes).
val retryAfter = response.headerFields.entries
.firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
?.value?.firstOrNull()?.toLongOrNull()
if (retryAfter != null) {
// "300" becomes 120000 ms and a negative value becomes 0. A value that is not a number falls
// through to the fixed 2000 ms.
return retryAfter.coerceIn(0L, 120L) * 1000
}
return 2000L
}
})
player.repeatMode = Player.REPEAT_MODE_OFF
player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
.setPreferredAudioLanguages(UiLanguages.code(setting("audio", "Espa\u00f1ol")),
UiLanguages.code(setting("audio", "Espa\u00f1ol")).substringBefore('-'))
.setPreferredTextLanguage(localeTag.substringBefore('-'))
.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, setting("subtitles", "Desactivados") == "Desactivados")
.build()
player.setMediaSource(factory.createMediaSource(media))
// The seek comes before prepare, so loading begins at the resume position.
player.seekTo(resume)
player.prepare()
player.play()
if (!preview) {
stateRevision++
interact()
if ((!live || !listOf(Page.LIVE, Page.SPORTS).contains(page)) && page != Page.PLAYER) {
backStack.add(page)
page = Page.PLAYER
}
if (page == Page.PLAYER) {
lastFocus[Page.PLAYER] = "player-play"
}
focusNonce++
}
}

fun nextEpisode(): Episode? {
val s = session ?: return null
val current = s.episode ?: return null
val refs = s.entry.episodes.map { EpisodeRef(it.id, it.season, it.number) }
val id = PlaybackRules.next(refs, current.id)?.id
return s.entry.episodes.firstOrNull { it.id == id }
}

private fun failPlayback(entry: Entry, episode: Episode?, live: Boolean, text: String) {
stopSession()
// The session is recreated after stopSession so the error screen still knows what failed.
session = Session(entry, episode, live)
playbackError = text
loadingPlayback = false
interact()
if (page != Page.PLAYER) {
backStack.add(page)
page = Page.PLAYER
}
lastFocus[Page.PLAYER] = "error-back"
focusNonce++
}

fun episodeEnded() {
val ended = session ?: return
// The identity check makes the end handling run at most once per session.
if (ended.live || ended.preview || ended.episode == null || endedSession === ended) return
endedSession = ended
if (setting("series-auto-next", "Activado") != "Activado" || page != Page.PLAYER ||
!foregroundActive || playbackError != null) return
val next = nextEpisode() ?: return
viewModelScope.launch {
// Yielding lets pending state changes settle, so the session and page are checked again before the
// next episode starts.
yield()
if (session === ended && page == Page.PLAYER && foregroundActive && canPlay(ended.entry)) {
start(ended.entry, next, resumeAt = 0L)
}
}
}

fun playNext() {
val s = session ?: return
val next = nextEpisode() ?: return
start(s.entry, next)
}

fun stopSession() {
// This invalidates the current retry token, so queued retry updates are ignored.
retryNotice.begin()
pendingRetry = 0
retryNumber = 0
detailsJob?.cancel()
detailSerial++
detailBusy = null
seekTarget = null
saveProgress()
alternative.stop()
pictures.newSession()
player.stop()
player.clearMediaItems()
session = null
recentAttempt = null
playbackConfirmed = false
playerPanel = null
loadingPlayback = false
playbackError = null
liveFull = false
}

fun interact() {
lastInteraction = System.currentTimeMillis()
// The play button is refocused only when the controls were hidden and no panel is open.
if (page == Page.PLAYER && !controls && playerPanel == null) {
lastFocus[Page.PLAYER] = "player-play"
focusNonce++
}
controls = true
}

fun playPause() {
if (alternative.active) {
alternative.toggle()
saveProgress()
interact()
return
}
if (pictures.active) {
pictures.commit()
return
}
if (player.playbackState == Player.STATE_ENDED) {
player.seekTo(0L)
}
if (player.isPlaying) {
player.pause()
pictures.captureRecent(true)
} else {
player.play()
}
saveProgress()
interact()
}

fun seek(delta: Long) {
seekTo((if (alternative.active) alternative.position else player.currentPosition) + delta)
}

fun seekTo(value: Long) {
if (alternative.active) {
// Targets stay at least one second before the end; a duration under one second gives 0.
alternative.seek(value.coerceIn(0L, (duration - 1000).coerceAtLeast(0L)))
interact()
return
}
// Live streams or an unknown duration skip seeking but still count as interaction.
if (session?.live != true && player.duration > 0L) {
if (!player.isCurrentMediaItemSeekable) {
status = tr("La fuente no permite buscar una posici\u00f3n.", "This source does not support seeking.")
return
}
val target = value.coerceIn(0L, (player.duration - 1000).coerceAtLeast(0L))
seekTarget = target
seekSince = System.currentTimeMillis()
seekRecoveries = 0
player.seekTo(target)
player.play()
loadingPlayback = true
}
interact()
}

fun clearPendingSeek() {
seekTarget = null
}

}
