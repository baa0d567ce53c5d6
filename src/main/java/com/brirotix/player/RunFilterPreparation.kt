/*
 * Runs a resumable pass over the filter catalog of each source in `ids`, counting entries that are
 * checked, ready, missing or failed, and fetching metadata for incomplete ones through
 * `preparation.tmdb`. Progress is stored as JSON under a job key and saved after every 16-row page
 * together with the source index and row cursor. A later call with the same arguments resumes from
 * that point, unless the job finished or a source's generation changed. Per-entry attempt records
 * limit how often a lookup is retried.
 */
package com.brirotix.player

import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProviderUrls
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import org.json.JSONObject

internal suspend fun CoroutineScope.runFilterPreparation(
    kind: MediaKind?,
    ids: List<String>,
    language: String,
    preparation: TmdbFilterPreparation,
    onProgress: suspend (TmdbFilterPreparation.Progress) -> Unit
) {
    // A null kind is allowed and is passed unchanged to `filterCount` and `filterPage`.
    require(kind != MediaKind.CHANNEL)
    // The key depends on the order of `ids`, so the same sources in another order form a separate
    // job.
    val scopeKey = "filter-job|${ProviderUrls.stableId(ids.joinToString("|") + "|$kind|$language")}"
    val revisions = ids.associateWith(preparation.cache::filterGeneration)
    // Saved state is reused only if it is unfinished and every id's stored generation matches the
    // current one. Otherwise a fresh state starts at source 0, cursor 0, and all counters start at
    // zero through the `optInt` defaults.
    var state = preparation.cache.tmdbRead(scopeKey)?.takeIf { saved ->
        !saved.optBoolean("finished") &&
            ids.all { id -> saved.optJSONObject("revisions")?.optLong(id, -1L) == revisions[id] }
    } ?: JSONObject().put("revisions", JSONObject(revisions)).put("source", 0).put("cursor", 0L)

    var checked = state.optInt("checked")
    var ready = state.optInt("ready")
    var missing = state.optInt("missing")
    var errors = state.optInt("errors")
    val total = ids.sumOf { preparation.cache.filterCount(it, kind) }
    // Requests add up across runs: a saved 40, with `requestCount` going from 100 to 112, reports
    // 52.
    val initialRequests = state.optInt("requests")
    val requestStart = preparation.tmdb.requestCount
    var progressAt = System.nanoTime()

    fun progress(finished: Boolean = false) = TmdbFilterPreparation.Progress(
        checked,
        ready,
        missing,
        errors,
        total,
        finished,
        initialRequests + (preparation.tmdb.requestCount - requestStart).toInt()
    )

    fun save(source: Int, cursor: Long, finished: Boolean) {
        state.put("source", source).put("cursor", cursor).put("checked", checked)
            .put("ready", ready).put("missing", missing).put("errors", errors)
            .put("finished", finished).put("requests", progress().requests)
        preparation.cache.tmdbWrite(scopeKey, state)
    }

    onProgress(progress())
    for (sourceIndex in state.optInt("source") until ids.size) {
        val source = ids[sourceIndex]
        // Only the source being resumed starts from its saved cursor. Later sources start at 0.
        var cursor = if (sourceIndex == state.optInt("source")) state.optLong("cursor") else 0L
        while (true) {
            ensureActive()
            val generation = preparation.cache.filterGeneration(source)
            // The generation is rechecked before each page. Because the saved state keeps the old
            // revisions, the next call after this failure starts over from the beginning.
            check(generation == revisions[source]) { "El catálogo cambió. Vuelve a iniciar la preparación." }
            val page = preparation.cache.filterPage(source, kind, cursor, 16)
            if (page.isEmpty()) break
            for ((pageIndex, row) in page.withIndex()) {
                ensureActive()
                cursor = row.first.toLong()
                val beforeRequest = preparation.tmdb.requestCount
                if (TmdbFilterPreparation.complete(row.second)) {
                    ready++
                } else {
                    val entry = row.second
                    val fingerprint = TmdbFilterPreparation.identity(entry)
                    val attemptKey =
                        "filter-attempt|$source|${entry.item.kind}|${entry.item.id}|$fingerprint|$language"
                    // An attempt newer than its retry window skips the request and repeats the
                    // earlier outcome, counted as an error or as missing.
                    val attempt = preparation.cache.tmdbRead(attemptKey)
                    // Failed lookups are retried after 5 minutes, others after a week.
                    if (attempt == null || attempt.optLong("at") <= System.currentTimeMillis() -
                        if (attempt.optBoolean("error")) 5L * 60_000L else 7L * 24L * 60L * 60_000L
                    ) {
                        try {
                            val updated = preparation.tmdb.filterMetadata(entry, language)
                            if (TmdbFilterPreparation.complete(updated)) ready++ else missing++
                            preparation.cache.tmdbWrite(attemptKey, JSONObject().put("at", System.currentTimeMillis()))
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that it is not counted as a failed
                            // lookup.
                            throw e
                        } catch (_: Exception) {
                            errors++
                            preparation.cache.tmdbWrite(
                                attemptKey,
                                JSONObject().put("at", System.currentTimeMillis()).put("error", true)
                            )
                            delay(1_500L)
                        }
                    } else if (attempt.optBoolean("error")) errors++ else missing++
                    if (preparation.tmdb.requestCount > beforeRequest) delay(180L)
                }
                checked++
                if (pageIndex < page.lastIndex && System.nanoTime() - progressAt >= 400_000_000L) {
                    // Mid-page progress is reported at most every 400 ms and never on the last
                    // row, since the end of the page reports anyway.
                    onProgress(progress())
                    progressAt = System.nanoTime()
                }
                yield()
            }
            // Counters and cursor are saved together per page, so an interrupted run redoes at
            // most one page without double counting.
            save(sourceIndex, cursor, false)
            onProgress(progress())
            progressAt = System.nanoTime()
        }
        save(sourceIndex + 1, 0L, false)
    }
    // Marking the job finished makes the next call with the same arguments start a new job.
    save(ids.size, 0L, true)
    onProgress(progress(true))
}
