/*
 * Decides whether a child profile may watch now and manages the screens that change those rules.
 * Access comes from the stored week, today's usage book and any temporary grant, but is denied
 * outright while the clock guard is suspicious. Weekly edits live in a WeekEditor draft until save
 * writes them to the store. Grants and clock confirmations first pass a Principal PIN check on the
 * IO dispatcher, whose result is dropped if a newer check or invalidate came in between.
 */
package com.brirotix.player

import android.app.Application
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.KidsAccess
import com.brirotix.player.domain.KidsClockGuard
import com.brirotix.player.domain.KidsDayMode
import com.brirotix.player.domain.KidsGrant
import com.brirotix.player.domain.KidsWeek
import com.brirotix.player.domain.KidsWindow
import com.brirotix.player.domain.WeeklyKidsTimes
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Types other than today, outside and both, including quota, get the extend-maximum text.
 */
fun grantDescription(vm: DemoViewModel, type: String): String = when (type) {
    "today" -> vm.tr("Sin límites de tiempo solo hoy", "No time limits today only")
    "outside" -> vm.tr("Permitir fuera de horario; conserva máximo diario", "Allow outside time windows; keep daily maximum")
    "both" -> vm.tr("Ampliar máximo y permitir fuera de horario", "Extend maximum and allow outside time windows")
    else -> vm.tr("Ampliar máximo; conserva horarios", "Extend maximum; keep time windows")
}

class ParentalControls(
    val vm: DemoViewModel,
    private val scope: CoroutineScope,
    private val store: FeatureStore,
) {
    /**
     * Loaded once from the store; observe and confirm change it in memory, and only checkpoint
     * writes it back.
     */
    val clock: KidsClockGuard = store.clock()
    // Device boot count lets the clock guard detect reboots; -1 when unavailable.
    private val boot = runCatching { Settings.Global.getInt(vm.getApplication<Application>().contentResolver, Settings.Global.BOOT_COUNT, -1) }.getOrDefault(-1)
    internal var editor by mutableStateOf<WeekEditor?>(null)
    var exitAsk by mutableStateOf(false)
    /**
     * Profile whose grant dialog is open; set only after a PIN check passes, and cleared by
     * invalidate and by applying a grant.
     */
    var grantOwner by mutableStateOf<String?>(null)
    var grantType by mutableStateOf("quota")
    var grantMinutes by mutableIntStateOf(30)
    private var exitAction: (() -> Unit)? = null
    // Bumped to discard PIN checks that finish after being superseded.
    private var authorizationSerial = 0

    fun observe(wall: Instant, elapsed: Long) = clock.observe(wall.toEpochMilli(), elapsed, ZoneId.systemDefault().id, boot)
    fun checkpoint() = store.clock(clock)
    fun invalidate() { authorizationSerial++; grantOwner = null }
    fun access(profile: FamilyProfile = vm.profile): KidsAccess {
        // Non-child profiles are always allowed; a suspect clock denies with reason clock before
        // any weekly rule is evaluated.
        if (!profile.child) return KidsAccess(true); if (clock.suspect) return KidsAccess(false, "clock")
        val now = Instant.now(); val zone = ZoneId.systemDefault()
        return WeeklyKidsTimes.evaluate(store.week(profile.id), now, zone, vm.features.book(profile.id).today(now, zone), store.grant(profile.id))
    }
    fun openEditor(owner: String) {
        if (!vm.isAdmin || vm.editingProfile?.id != owner) return
        // Reopening for the same owner keeps the existing draft instead of reloading it from the
        // store.
        if (editor?.owner != owner) editor = WeekEditor(owner, store.week(owner))
    }
    /**
     * A dirty editor parks the action until resolveExit; otherwise the editor is dropped and the
     * action runs at once.
     */
    fun leave(action: () -> Unit) { if (editor?.dirty == true) { exitAction = action; exitAsk = true } else { editor = null; action() } }
    fun resolveExit(saveChanges: Boolean) {
        val action = exitAction ?: return
        // A failed save keeps the prompt and the pending action.
        if (saveChanges && !save()) return
        exitAsk = false; exitAction = null; editor = null; action()
    }
    fun save(): Boolean {
        if (!vm.isAdmin) return false
        // With no editor there is nothing to write, so this counts as success.
        val current = editor ?: return true
        if (!current.draft.valid()) { vm.status = vm.tr("Revisa los siete días: faltan horarios o hay bloques superpuestos.", "Review all seven days: time windows are missing or overlap."); return false }
        store.week(current.owner, current.draft); current.saved = current.draft; vm.features.bump()
        vm.status = vm.tr("Cambios guardados.", "Changes saved.")
        return true
    }
    /**
     * Switching to WINDOWS or COMBINED with no windows seeds 15:00 to 19:00, that is 900 to 1140
     * minutes; other modes keep the windows as they are.
     */
    fun changeMode(mode: KidsDayMode) { val current = editor ?: return; val rule = current.rule; current.update(rule.copy(mode = mode, windows = if (mode == KidsDayMode.WINDOWS || mode == KidsDayMode.COMBINED) rule.windows.ifEmpty { listOf(KidsWindow(15 * 60, 19 * 60)) } else rule.windows)) }
    fun editWindow(index: Int?) {
        val current = editor ?: return; val old = index?.let { current.rule.windows.getOrNull(it) }
        // Proposes the first free gap after the windows that cover the day from midnight.
        var start = 0
        // Windows starting at or before start push it forward, so 0–480, 480–600 and 900–1140 give
        // start 600.
        current.rule.windows.sortedBy { it.from }.forEach { if (it.from <= start) start = maxOf(start, it.until) else return@forEach }
        // In that example next is 900; with no later window it is 1440.
        val next = current.rule.windows.sortedBy { it.from }.firstOrNull { it.from > start }?.from ?: 1440
        // Existing windows keep their times; a new one gets 600–660 in the example, and a fully
        // covered day clamps to 1439–1440.
        current.range = WindowEditor(index, old?.from ?: start.coerceAtMost(23 * 60 + 59), old?.until ?: (start + 60).coerceAtMost(next).coerceIn(1, 1440))
    }
    fun saveWindow() {
        // Equal or reversed times are rejected, so a window cannot cross midnight.
        val current = editor ?: return; val range = current.range ?: return; if (range.from >= range.until) { range.error = vm.tr("El inicio debe ser anterior al final. Divide los horarios que crucen medianoche entre dos días.", "Start must be before end. Split overnight windows between two days."); return }
        // The edited window is filtered out by index before its new version is added; a new window
        // has a null index, so nothing is dropped.
        val window = KidsWindow(range.from, range.until); val windows = current.rule.windows.filterIndexed { index, _ -> index != range.index } + window; val sorted = windows.sortedBy { it.from }
        // Only strict overlap fails, so 600–660 followed by 660–720 is accepted.
        if (sorted.zipWithNext().any { (a, b) -> a.until > b.from }) { range.error = vm.tr("Este horario se superpone con otro. Ajusta sus horas.", "This time window overlaps another. Adjust its times."); return }
        current.update(current.rule.copy(windows = sorted)); current.range = null
    }
    /**
     * The confirmed action runs later, so it rechecks admin rights and that the same editor is
     * still open before overwriting the selected days in the draft.
     */
    fun copy() { val current = editor ?: return; if (current.destinations.isEmpty()) return; if (current.rule.problem() != null) { vm.status = vm.tr("Corrige este día antes de copiarlo.", "Correct this day before copying it."); return }; val targets = current.destinations.toSet(); vm.confirmation = Confirmation(vm.tr("Copiar configuración", "Copy settings"), vm.tr("¿Reemplazar las reglas de los días seleccionados? El consumo se conserva.", "Replace rules for the selected days? Used time will be kept.")) { if (vm.isAdmin && editor === current) { current.draft = current.draft.copyDay(current.day, targets); current.copyOpen = false } } }
    /**
     * Only the draft is replaced; nothing is stored until save.
     */
    fun reset() { val current = editor ?: return; vm.confirmation = Confirmation(vm.tr("Restablecer horarios", "Reset viewing rules"), vm.tr("Los siete días quedarán sin límites de tiempo. No se borra consumo ni se cambian categorías, listas o PIN. Pulsa Guardar para aplicar.", "All seven days will have no time limits. Used time, categories, sources and PIN stay unchanged. Select Save to apply.")) { if (vm.isAdmin && editor === current) current.draft = KidsWeek() } }

    private fun verify(owner: String, action: () -> Unit) {
        val target = vm.repo.family.get(owner) ?: return; if (!target.child) return
        if (!vm.repo.family.hasPin("principal")) { vm.status = vm.tr("Principal necesita un PIN para autorizar excepciones.", "Principal needs a PIN to authorize exceptions."); return }
        // A late result is applied only if no newer check or invalidate happened and the same
        // authenticated profile is still active.
        val serial = ++authorizationSerial; val initiator = vm.profile.id
        vm.editText(vm.tr("PIN del administrador Principal", "Principal administrator PIN"), secret = true, numeric = true, limit = 4) { pin ->
            scope.launch { val valid = withContext(Dispatchers.IO) { vm.repo.family.verifyPin("principal", pin) }; if (serial == authorizationSerial && vm.authenticated && vm.profile.id == initiator) { if (valid) action() else vm.status = vm.tr("PIN incorrecto o bloqueado temporalmente.", "Incorrect or temporarily locked PIN.") } }
        }
    }
    /**
     * Reads today's mode from the stored week, not the draft, keyed by ISO day number 1 to 7;
     * today is offered in every mode.
     */
    fun grantTypes(owner: String): List<String> = when (store.week(owner).days.getValue(LocalDate.now().dayOfWeek.value).mode) { KidsDayMode.WINDOWS -> listOf("outside", "today"); KidsDayMode.DAILY -> listOf("quota", "today"); KidsDayMode.COMBINED -> listOf("quota", "outside", "both", "today"); KidsDayMode.FREE -> listOf("today") }
    fun requestGrant(owner: String = vm.profile.id) { verify(owner) { grantOwner = owner; grantType = grantTypes(owner).first(); grantMinutes = 30 } }
    fun confirmClock() {
        val owner = grantOwner ?: vm.editingProfile?.id ?: vm.profile.id
        verify(owner) { clock.confirm(System.currentTimeMillis(), SystemClock.elapsedRealtime(), ZoneId.systemDefault().id); checkpoint(); vm.features.bump() }
    }
    fun applyGrant() {
        // Minutes are clamped to 1–1440 before the confirmation captures them.
        val owner = grantOwner ?: return; val profile = vm.repo.family.get(owner) ?: return; if (!profile.child) return; val type = grantType; val minutes = grantMinutes.coerceIn(1, 1440)
        vm.confirmation = Confirmation(vm.tr("Confirmar autorización temporal", "Confirm temporary permission"), grantDescription(vm, type) + " · " + if (type == "today") vm.tr("Solo hoy; las reglas semanales se conservan.", "Today only; weekly rules stay unchanged.") else hoursLabel(minutes * 60_000L)) {
            // Abandons if the grant dialog closed or changed owner. An existing grant is extended
            // only while active; otherwise a fresh grant for today is used.
            if (grantOwner != owner) return@Confirmation; val now = Instant.now(); val zone = ZoneId.systemDefault(); val today = now.atZone(zone).toLocalDate(); val old = store.grant(owner)?.takeIf { it.active(now, zone) } ?: KidsGrant(today.toString())
            // Extra quota accumulates but is capped at 24 hours, so 23 h 30 plus 60 minutes stores
            // 24 h.
            val quota = if (type == "quota" || type == "both") (old.extraMs + minutes * 60_000L).coerceAtMost(24 * 60 * 60_000L) else old.extraMs
            // Outside time extends from the later of its current end or now and stops at the next
            // local midnight, so 30 minutes granted at 23:40 ends at 00:00.
            val outside = if (type == "outside" || type == "both") minOf(maxOf(old.outsideUntil, now.toEpochMilli()) + minutes * 60_000L, today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()) else old.outsideUntil
            // A today grant sets freeToday and keeps an earlier one. If the child is the active
            // profile, is now allowed and is on the lock page, it is sent home.
            store.grant(owner, KidsGrant(today.toString(), quota, outside, type == "today" || old.freeToday)); grantOwner = null; vm.features.bump(); if (vm.profile.id == profile.id && access(profile).allowed && vm.page == Page.KIDS_LOCK) vm.navigate(Page.HOME)
        }
    }
    /**
     * Admin only; the weekly rules are left untouched.
     */
    fun revoke(owner: String) { if (!vm.isAdmin) return; store.grant(owner, null); vm.features.bump() }
}
