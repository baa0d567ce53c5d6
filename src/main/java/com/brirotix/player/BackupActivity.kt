/*
 * Runs the TV backup screen: BackupActivity holds the Compose state, and the screen functions
 * below read and change it directly. The string `view` picks which sub-screen BackupScreen draws,
 * and each slow step goes through `task`, so only one step runs at a time. Each button registers a
 * focus requester under its route, so focus can return to the last button used after a redraw.
 * Password dialogs are opened by setting `ask` to a dialog key and a route, and the key decides
 * which job receives the secret. Until Principal's PIN is entered or created, a PIN dialog covers
 * everything unless the first-install extra was given.
 */
package com.brirotix.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Exact user-facing texts; a Set lookup matches by string equality, so a message must match an
 * entry character for character to count as one of these.
 */
internal val backupPublicErrors = setOf(
    "Un perfil coincide con el nombre de Principal. Elige crear copia o restaura reemplazando.",
    "Usa una contraseña de 8 a 256 caracteres.",
    "El archivo está incompleto o supera 24 MB.",
    "No es un respaldo de Start Point Player.",
    "Formato más reciente o incompatible. Actualiza la app.",
    "Parámetros de cifrado incompatibles.",
    "Contraseña incorrecta o archivo dañado.",
    "El archivo supera el tamaño permitido.",
    "El respaldo supera el máximo de perfiles o listas.",
    "Los nombres de perfiles deben ser diferentes.",
    "El perfil infantil requiere PIN de Principal.",
    "Respaldo de una versión posterior. Actualiza la app.",
    "La combinación supera seis perfiles. Conserva los actuales o restaura reemplazando.",
    "Una lista no pudo leerse. No se generó el respaldo.",
    "Hay una recuperación pendiente. Reinicia la aplicación.",
    "La recuperación está pendiente. Reinicia la app antes de continuar.",
    "No se pudo restaurar. Se conservó la configuración anterior.",
    "No hay espacio suficiente. Exporta y elimina respaldos locales.",
    "Conecta el Fire TV y tu celular o laptop a la misma red local.",
    "No se pudo abrir el archivo.",
    "No se pudo guardar el archivo.",
    "Memoria insuficiente para este archivo. Prueba un respaldo personalizado más pequeño."
)

/**
 * Backup and restore for Principal: encrypted backups (full or custom), saving them through the
 * system picker, restoring a file with its password, automatic backups, the transfer to a phone's
 * browser, local copies and history. Started by Settings, and by the first-run screen with extra
 * "first-install", where only restoring is offered until a restore completes.
 */
class BackupActivity : ComponentActivity() {
    // Built on first access from the application context, so it does not hold the activity;
    // `family` also forces it through `manager.vault`.
    internal val manager by lazy { BackupManager(applicationContext) }
    // Needs the manager's vault, so the first use of `family` also builds `manager`.
    private val family by lazy { FamilyStore(applicationContext, manager.vault) }

    // Key read by BackupScreen's `when`: home, custom, create, file, restore, transfer, automatic,
    // history or done; any other value draws only the title and messages.
    internal var view by mutableStateOf("home")
    internal var message by mutableStateOf("")
    // While true, every BackupButton is disabled and "Procesando…" is shown; it is also a key of
    // the focus effect, so focus moves again when a step ends.
    internal var busy by mutableStateOf(false)
    // Counter bumped to force a redraw after changes that are not Compose state, and used as a key
    // for the PIN dialog and the history lists.
    internal var version by mutableIntStateOf(0)
    internal var unlocked by mutableStateOf(false)
    // Plain field set once in onCreate before setContent, so the first composition already knows
    // whether to skip the PIN dialog.
    internal var welcome = false
    // Plain field toggled by onStart and onStop; transfer callbacks change the screen only while
    // it is true.
    internal var foreground = false
    // Parts to back up or restore; starts with every part and is reset to every part by home().
    internal var selection by mutableStateOf(BackupPart.entries.toSet())
    internal var snapshot by mutableStateOf<JSONObject?>(null)
    internal var chosen by mutableStateOf<File?>(null)
    internal var incoming by mutableStateOf<JSONObject?>(null)
    // Not Compose state; wiped with NUL characters by home() and onDestroy before being dropped.
    internal var restorePassword: CharArray? = null
    internal var replace by mutableStateOf(true)
    internal var security by mutableStateOf(false)
    internal var advanced by mutableStateOf(false)
    internal var conflict by mutableStateOf(BackupConflict.KEEP)
    // Null until "Revisar cambios" computes it; every restore option resets it to null, which
    // disables "Restaurar ahora".
    internal var plan by mutableStateOf<BackupModel.Plan?>(null)
    // Offset into the history records, moved in steps of eight and never below zero.
    internal var historyIndex by mutableIntStateOf(0)
    internal var fileDeleteSelection by mutableStateOf(emptySet<String>())
    internal var localFileManage by mutableStateOf(false)
    // Route of the last clicked button, so focus returns there; set to null when a password dialog
    // opens.
    internal var lastButton by mutableStateOf<Any?>(null)
    internal var transfer by mutableStateOf<BackupTransfer?>(null)
    // Plain counter raised on every open and close, so a callback compares the epoch it captured
    // with this value to know whether its session is still current.
    internal var transferEpoch = 0
    internal var transferExport by mutableStateOf(false)
    /** Focus targets of the buttons on screen, in composition order, and whether each is enabled. */
    internal val buttonRoutes = linkedMapOf<Any, FocusRequester>()
    // Filled under the same route keys as buttonRoutes; the focus effect compares entries with
    // true, so a missing route counts as disabled.
    internal val buttonEnabled = mutableMapOf<Any, Boolean>()

    // A null uri (picker cancelled) does nothing. Otherwise the document is copied on the IO
    // dispatcher into a local File, and the file view opens. The result is dropped if another step
    // is running, because task refuses while busy.
    private val openFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) task {
            chosen = withContext(Dispatchers.IO) { readReceivedBackup(uri) }
            view = "file"
            message = "Archivo copiado al Fire TV. Pulsa Revisar archivo para continuar."
        }
    }
    // `chosen` is read when the result arrives, not at launch, so if it has become null by then
    // nothing is written.
    private val saveFile = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val file = chosen
        if (uri != null && file != null) task {
            withContext(Dispatchers.IO) { saveBackupToUri(uri, file) }
            message = "Archivo guardado."
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first frame already hides or shows the PIN dialog.
        welcome = intent.getBooleanExtra("first-install", false)
        setContent { BackupScreen(this) }
    }

    override fun onStart() { super.onStart(); foreground = true }
    override fun onStop() { foreground = false; super.onStop() }

    override fun onDestroy() {
        // Closing first raises the epoch, so a transfer callback that arrives late leaves the
        // screen alone.
        closeTransfer()
        restorePassword?.fill('\u0000')
        restorePassword = null
        super.onDestroy()
    }

    /** Runs one backup step at a time; BackupTaskRunner reports its error and clears busy. */
    internal fun task(block: suspend () -> Unit) {
        // A second call while a step runs is dropped, not queued. busy is set synchronously before
        // launching, so a double press in the same frame starts only one step.
        if (busy) return
        busy = true
        lifecycleScope.launch { BackupTaskRunner(this@BackupActivity).run(block) }
    }

    internal fun hasPin() = family.hasPin("principal")
    // With no stored PIN, the entry becomes Principal's new PIN and unlocks; otherwise it is
    // checked. Either way it runs as a task.
    internal fun pinEntered(pin: CharArray) = task { if (hasPin()) checkPin(pin, family) else setPinAndUnlock(pin, family) }
    // The picker filters nothing; the file is only validated when it is reviewed with its
    // password.
    internal fun chooseFile() = openFile.launch(arrayOf("*/*"))
    // Does nothing when no file is chosen; the chosen file's name becomes the suggested document
    // name.
    internal fun saveChosen() { chosen?.let { saveFile.launch(it.name) } }

    internal fun openTransfer(export: Boolean) = task {
        // Any earlier session is closed first, then the epoch is raised, so callbacks of this
        // session carry the new number. If opening throws, for example with no local network,
        // transfer stays null and the view does not change.
        closeTransfer()
        val epoch = ++transferEpoch
        transfer = withContext(Dispatchers.IO) { openBackupTransfer(epoch) }
        transferExport = export
        view = "transfer"
        message = ""
    }

    internal fun closeTransfer() {
        // A new epoch makes late callbacks of the closed transfer ignored.
        transferEpoch++
        transfer?.close()
        // Safe to call with no session open, since close runs only on a non-null transfer.
        transfer = null
    }

    /** Leaves a restore in progress, wiping its password. */
    internal fun home() {
        closeTransfer()
        restorePassword?.fill('\u0000')
        restorePassword = null
        incoming = null
        plan = null
        localFileManage = false
        fileDeleteSelection = emptySet()
        // chosen, replace, conflict, security and advanced keep their values, so a later restore
        // starts with the same options.
        selection = BackupPart.entries.toSet()
        view = "home"
        message = ""
    }
}

/**
 * Uses the device's default time zone; a missing "at" read with optLong gives 0, which shows the
 * 1970 epoch (1970-01-01 00:00 in UTC).
 */
private fun backupTime(millis: Long): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

/**
 * Locale.US keeps the decimal point; for example, 1536 bytes gives "1.5 KB" and 0 gives "0.0 KB".
 */
private fun backupSize(bytes: Long): String = "%.1f KB".format(Locale.US, bytes / 1024.0)

/**
 * One focusable backup button. Hold OK for two seconds or press Menu to run onLong / onMenu; a
 * short press clicks.
 */
@Composable
private fun BackupButton(
    activity: BackupActivity,
    route: Any,
    label: String,
    enabled: Boolean = true,
    nav: Map<Int, String> = emptyMap(),
    onMenu: (() -> Unit)? = null,
    onLong: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // One requester per route, kept across recompositions and replaced only when the route
    // changes.
    val requester = remember(route) { FocusRequester() }
    // While true, a click is ignored, so a long press handled by the key handler does not also
    // click.
    val held = remember { mutableStateOf(false) }
    // Pending long-press job, shared by the key handler and the disposer, which runs when the
    // route leaves.
    val press = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    // A running step disables every button, whatever `enabled` says.
    val usable = enabled && !activity.busy
    // Registered after composition, so a button leaving with the same route cannot remove it.
    SideEffect {
        activity.buttonRoutes[route] = requester
        activity.buttonEnabled[route] = usable
    }
    DisposableEffect(route) { BackupPressDisposer(activity, route, press) }
    // lastButton is set before onClick runs, so focus comes back to this route after the view
    // changes.
    Button(
        onClick = { if (!held.value) { activity.lastButton = route; onClick() } },
        enabled = usable,
        modifier = Modifier.fillMaxWidth().focusRequester(requester)
            .onPreviewKeyEvent(BackupKeyHandler(onMenu, onLong, scope, nav, activity, route, held, press)),
    ) { Text(label, fontSize = 18.sp) }
}

@Composable
private fun BackupScreen(activity: BackupActivity) {
    // Read so callbacks that only bump the version redraw the screen.
    activity.version
    // Open password dialog: its key, and the route of the button that opened it.
    var ask by remember { mutableStateOf<Pair<String, Any>?>(null) }
    // Back from any sub-view goes home, which also closes a transfer; on home this handler is off
    // and Back is left to the system.
    BackHandler(enabled = activity.view != "home") { activity.home() }
    // Focus returns to the last button used, else goes to the first enabled one.
    LaunchedEffect(activity.view, activity.lastButton, activity.busy, ask) {
        // Waits one frame so the SideEffects of newly composed buttons have registered their
        // requesters.
        withFrameNanos {}
        // lastButton may name a route from an earlier view that is no longer drawn; the map still
        // holds its requester, and a failed request is ignored.
        val target = activity.lastButton?.let(activity.buttonRoutes::get)
            ?: activity.buttonRoutes.entries.firstOrNull { activity.buttonEnabled[it.key] == true }?.value
        // requestFocus can throw when its node is not attached; the failure is swallowed and focus
        // stays where it was.
        runCatching { target?.requestFocus() }
    }
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 64.dp, vertical = 32.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Respaldo y restauración", fontSize = 30.sp)
                if (activity.message.isNotEmpty()) Text(activity.message, fontSize = 18.sp, color = MaterialTheme.colorScheme.primary)
                if (activity.busy) Text("Procesando…", fontSize = 18.sp)
                // Clears lastButton and records the return route, which LastButtonRestorer
                // receives while the dialog is shown.
                val open: (String, Any) -> Unit = { dialog, route -> activity.lastButton = null; ask = dialog to route }
                when (activity.view) {
                    "home" -> BackupHome(activity)
                    "custom" -> BackupCustom(activity)
                    "create" -> BackupCreate(activity, open)
                    "file" -> BackupFile(activity, open)
                    "restore" -> BackupRestore(activity)
                    "transfer" -> BackupTransferView(activity, open)
                    "automatic" -> BackupAutomatic(activity, open)
                    "history" -> BackupHistory(activity)
                    "done" -> BackupButton(activity, "done-close", "Cerrar") { activity.finish() }
                }
            }
        }
    }
    // Principal's PIN guards every job except restoring on a first install.
    if (!activity.unlocked && !activity.welcome) {
        // Asked again after each attempt, since the version key changes.
        val exists = remember(activity.version) { activity.hasPin() }
        // A fresh dialog after each attempt, since one dialog hands on a single entry.
        key(activity.version) {
            TvBackupSecret(if (exists) "PIN de Principal" else "Crea un PIN para Principal", true, onCancel = { activity.finish() }) { pin ->
                activity.pinEntered(pin)
            }
        }
        // While locked, the sub-screens above still compose under the PIN dialog, but no password
        // dialog can open.
        return
    }
    ask?.let { (dialog, returnTo) ->
        DisposableEffect(dialog) { LastButtonRestorer(activity, returnTo) }
        TvBackupSecret("Contraseña del respaldo (8 a 256 caracteres)", false, onCancel = { ask = null }) { secret ->
            ask = null
            val file = activity.chosen
            // "restore" also needs a chosen file; any other case, including a dismissed
            // combination, wipes the secret.
            when {
                dialog == "create" -> activity.task { activity.createBackup(secret) }
                dialog == "restore" && file != null -> activity.task { ReadBackupValidation(activity, secret, file).run() }
                // The interval is in days, taken from the key; for example, "automatic-7"
                // configures a 7-day backup.
                dialog.startsWith("automatic-") -> activity.task { activity.configureAutomaticBackup(secret, dialog.removePrefix("automatic-").toInt()) }
                else -> secret.fill('\u0000')
            }
        }
    }
}

@Composable
private fun BackupHome(activity: BackupActivity) {
    // When the first-install extra is set and the screen is still locked, only restore, transfer
    // and exit are offered.
    if (activity.unlocked) {
        BackupButton(activity, "home-full", "Crear respaldo completo") {
            // A full backup resets the selection to every part before capturing, undoing any
            // earlier custom choice.
            activity.selection = BackupPart.entries.toSet()
            activity.task { captureCreateSnapshot(activity) }
        }
        BackupButton(activity, "home-custom", "Crear respaldo personalizado") { activity.task { captureCustomSnapshot(activity) } }
    }
    BackupButton(activity, "home-open", "Restaurar desde un archivo") { activity.chooseFile() }
    BackupButton(activity, "home-transfer", "Transferir con celular o laptop (red local)") { activity.openTransfer(false) }
    if (activity.unlocked) {
        BackupButton(activity, "home-automatic", "Respaldo automático") { activity.view = "automatic"; activity.message = "" }
        BackupButton(activity, "home-history", "Copias locales e historial") { activity.historyIndex = 0; activity.view = "history"; activity.message = "" }
        activity.chosen?.let { file -> BackupButton(activity, "home-file", "Respaldo seleccionado: ${file.name}") { activity.view = "file" } }
    }
    BackupButton(activity, "home-exit", "Salir") { activity.finish() }
}

@Composable
private fun BackupCustom(activity: BackupActivity) {
    Text("Elige qué incluir. Listas, perfiles, seguridad y control parental siempre se incluyen.", fontSize = 18.sp)
    // Parts needed by SOURCES are shown disabled, so they cannot be unticked.
    val required = BackupModel.dependencies(setOf(BackupPart.SOURCES))
    BackupPart.entries.forEach { part ->
        val on = part in activity.selection
        BackupButton(activity, "custom-${part.name}", "${if (on) "☑" else "☐"} ${part.label}", enabled = part !in required) {
            // The toggled set is expanded again by its dependencies, so a part another selected
            // part needs comes back.
            activity.selection = BackupModel.dependencies(if (on) activity.selection - part else activity.selection + part)
        }
    }
    BackupButton(activity, "custom-next", "Continuar") { activity.view = "create" }
    BackupButton(activity, "custom-back", "Volver") { activity.home() }
}

@Composable
private fun BackupCreate(activity: BackupActivity, ask: (String, Any) -> Unit) {
    val snapshot = activity.snapshot
    Text(activity.selection.joinToString(", ") { it.label }, fontSize = 18.sp)
    // The counts appear only after a snapshot has been captured.
    if (snapshot != null) Text("${snapshot.getJSONArray("profiles").length()} perfiles · ${snapshot.getJSONArray("sources").length()} listas", fontSize = 18.sp)
    BackupButton(activity, "create-password", "Crear con contraseña") { ask("create", "create-password") }
    BackupButton(activity, "create-back", "Volver") { activity.home() }
}

@Composable
private fun BackupFile(activity: BackupActivity, ask: (String, Any) -> Unit) {
    // With no file chosen, only a back button is drawn; its Unit result is what this function
    // returns.
    val file = activity.chosen ?: return BackupButton(activity, "file-back", "Volver") { activity.home() }
    Text("${file.name} · ${backupSize(file.length())}", fontSize = 18.sp)
    // Saving and sending need the PIN; reviewing and restoring do not.
    if (activity.unlocked) {
        BackupButton(activity, "file-save", "Guardar en un archivo") { activity.saveChosen() }
        BackupButton(activity, "file-send", "Enviar al navegador del celular o laptop") { activity.openTransfer(true) }
    }
    BackupButton(activity, "file-review", "Revisar archivo y restaurar") { ask("restore", "file-review") }
    BackupButton(activity, "file-back", "Volver") { activity.home() }
}

@Composable
private fun BackupRestore(activity: BackupActivity) {
    val incoming = activity.incoming ?: return BackupButton(activity, "restore-back", "Volver") { activity.home() }
    // Only the parts the backup file lists are offered.
    val available = incoming.getJSONArray("components").strings().map(BackupPart::valueOf).toSet()
    Text("Respaldo del ${backupTime(incoming.getLong("created"))}", fontSize = 18.sp)
    val required = BackupModel.dependencies(setOf(BackupPart.SOURCES))
    available.forEach { part ->
        val on = part in activity.selection
        BackupButton(activity, "restore-${part.name}", "${if (on) "☑" else "☐"} ${part.label}", enabled = part !in required) {
            activity.selection = BackupModel.dependencies(if (on) activity.selection - part else activity.selection + part)
            // Each option change discards the plan, so the changes must be reviewed again before
            // restoring.
            activity.plan = null
        }
    }
    BackupButton(activity, "restore-replace", if (activity.replace) "Modo: reemplazar la configuración actual" else "Modo: combinar con la configuración actual") {
        activity.replace = !activity.replace
        activity.plan = null
    }
    BackupButton(activity, "restore-advanced", if (activity.advanced) "Ocultar opciones avanzadas" else "Opciones avanzadas") { activity.advanced = !activity.advanced }
    if (activity.advanced) {
        val conflicts = mapOf(BackupConflict.KEEP to "conservar lo actual", BackupConflict.USE to "usar el respaldo", BackupConflict.COPY to "crear copia")
        BackupButton(activity, "restore-conflict", "Coincidencias: ${conflicts.getValue(activity.conflict)}") {
            // Cycles through BackupConflict in declaration order, wrapping from the last entry to
            // the first.
            activity.conflict = BackupConflict.entries[(activity.conflict.ordinal + 1) % BackupConflict.entries.size]
            activity.plan = null
        }
        BackupButton(activity, "restore-security", "${if (activity.security) "☑" else "☐"} Aplicar PIN y control parental a perfiles existentes") {
            activity.security = !activity.security
            activity.plan = null
        }
    }
    val plan = activity.plan
    if (plan != null) Text("Nuevos: ${plan.added} · Coincidencias: ${plan.duplicates} · Actualizados: ${plan.updated} · Conservados: ${plan.kept} · Conflictos: ${plan.conflicts}", fontSize = 18.sp)
    BackupButton(activity, "restore-plan", "Revisar cambios") {
        // The plan is computed on the IO dispatcher and assigned back on the main thread.
        activity.task { activity.plan = withContext(Dispatchers.IO) { activity.preparePlan() } }
    }
    BackupButton(activity, "restore-run", "Restaurar ahora", enabled = plan != null) { activity.task { RestoreBackupFinish(activity).run() } }
    BackupButton(activity, "restore-back", "Cancelar") { activity.home() }
}

@Composable
private fun BackupTransferView(activity: BackupActivity, ask: (String, Any) -> Unit) {
    val transfer = activity.transfer ?: return BackupButton(activity, "transfer-back", "Volver") { activity.home() }
    // Reset for each new session and refreshed every second while this view stays composed.
    var remaining by remember(transfer) { mutableLongStateOf(transfer.remaining) }
    LaunchedEffect(transfer) { while (true) { remaining = transfer.remaining; delay(1000) } }
    Text(if (activity.transferExport) "Abre esta dirección en el navegador para descargar el respaldo:" else "Abre esta dirección en el navegador para enviar un respaldo:", fontSize = 18.sp)
    Text(transfer.url, fontSize = 26.sp)
    Text("Código: ${transfer.code}", fontSize = 26.sp)
    // Seconds are shown as minutes and seconds; for example, 125 shows "2:05".
    Text(if (remaining > 0) "Tiempo restante: ${remaining / 60}:${"%02d".format(remaining % 60)}" else "Sesión terminada.", fontSize = 18.sp)
    // A failed extend is ignored, and the countdown is read again either way.
    BackupButton(activity, "transfer-extend", "Ampliar 5 minutos", enabled = remaining > 0) { runCatching { transfer.extend() }; remaining = transfer.remaining }
    // Shown only in receive mode once a file has arrived.
    if (!activity.transferExport && activity.chosen != null) BackupButton(activity, "transfer-review", "Revisar archivo") { ask("restore", "transfer-review") }
    BackupButton(activity, "transfer-close", "Cerrar") { activity.home() }
}

@Composable
private fun BackupAutomatic(activity: BackupActivity, ask: (String, Any) -> Unit) {
    // Read so changes made through the manager, which are not Compose state, redraw when version
    // is bumped.
    activity.version
    // Milliseconds to whole days; for example, 604800000 gives 7 and 0 means off.
    val days = (activity.manager.interval() / 86_400_000L).toInt()
    Text(if (days == 0) "El respaldo automático está desactivado." else "Respaldo automático cada $days días.", fontSize = 18.sp)
    listOf(1 to "Cada día", 7 to "Cada semana", 30 to "Cada mes").forEach { (value, label) ->
        BackupButton(activity, "automatic-$value", if (value == days) "● $label" else label) { ask("automatic-$value", "automatic-$value") }
    }
    BackupButton(activity, "automatic-0", "Desactivar", enabled = days > 0) {
        activity.task {
            withContext(Dispatchers.IO) { activity.manager.configureAuto(0) }
            activity.message = "Respaldo automático desactivado."
        }
    }
    val retention = activity.manager.retention()
    BackupButton(activity, "automatic-retention", "Conservar $retention copias automáticas") {
        // Cycles 1 to 10: 3 becomes 4, and 10 wraps to 1.
        activity.manager.retention(retention % 10 + 1)
        activity.version++
    }
    val reminder = activity.manager.reminderDays()
    val reminders = listOf(0, 7, 14, 30)
    BackupButton(activity, "automatic-reminder", if (reminder == 0) "Recordatorio de exportar: desactivado" else "Recordatorio de exportar: cada $reminder días") {
        // Cycles 0, 7, 14, 30 and back to 0; a stored value not in the list gives index -1, so it
        // moves to 0.
        activity.manager.reminder(reminders[(reminders.indexOf(reminder) + 1) % reminders.size])
        activity.version++
    }
    BackupButton(activity, "automatic-back", "Volver") { activity.home() }
}

@Composable
private fun BackupHistory(activity: BackupActivity) {
    // Reloaded when version or message changes, so a step that sets a message also refreshes the
    // lists.
    val files = remember(activity.version, activity.message) { activity.manager.localFiles() }
    val records = remember(activity.version, activity.message) { activity.manager.records() }
    Text("Copias locales en este Fire TV", fontSize = 22.sp)
    files.forEach { file ->
        val marked = file.name in activity.fileDeleteSelection
        BackupButton(activity, "local-${file.name}", (if (activity.localFileManage) if (marked) "☑ " else "☐ " else "") + "${file.name} · ${backupSize(file.length())}") {
            // In selection mode a press marks or unmarks the file; otherwise it opens the file
            // view for that file.
            if (activity.localFileManage) activity.fileDeleteSelection = if (marked) activity.fileDeleteSelection - file.name else activity.fileDeleteSelection + file.name
            else { activity.chosen = file; activity.view = "file"; activity.message = "" }
        }
    }
    if (files.isNotEmpty()) {
        BackupButton(activity, "local-manage", if (activity.localFileManage) "Terminar selección" else "Seleccionar copias para eliminar") {
            activity.localFileManage = !activity.localFileManage
            // Entering or leaving selection mode clears the marks.
            activity.fileDeleteSelection = emptySet()
        }
    }
    if (activity.localFileManage) BackupButton(activity, "local-delete", "Eliminar seleccionadas", enabled = activity.fileDeleteSelection.isNotEmpty()) {
        // The names are captured now, so later marking does not change what this step deletes.
        val names = activity.fileDeleteSelection
        activity.task { activity.removeLocalFiles(names) }
    }
    Text("Historial · Menú o mantén OK para eliminar un registro", fontSize = 22.sp)
    // Pages of eight; for example, historyIndex 16 shows records 17 to 24.
    val page = records.drop(activity.historyIndex).take(8)
    page.forEach { record ->
        val delete = { activity.task { activity.deleteHistoryRecord(record) } }
        val label = "${backupTime(record.optLong("at"))} · ${record.optString("operation")} · ${record.optString("type")} · ${record.optString("status")}" +
            record.optString("name").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
        // A short press does nothing; only Menu or a long press deletes.
        BackupButton(activity, "record-${record.optLong("at")}-${record.optString("name")}", label, onMenu = delete, onLong = delete) {}
    }
    if (activity.historyIndex + 8 < records.size) BackupButton(activity, "history-older", "Más antiguos") { activity.historyIndex += 8 }
    if (activity.historyIndex > 0) BackupButton(activity, "history-newer", "Más recientes") { activity.historyIndex = maxOf(0, activity.historyIndex - 8) }
    val clear = { activity.task { activity.clearHistoryAndLocalFiles() } }
    // A short press only shows how to confirm; Menu or a long press clears everything.
    BackupButton(activity, "history-clear", "Eliminar copias locales e historial (mantén OK)", onMenu = clear, onLong = clear) {
        activity.message = "Mantén OK dos segundos o pulsa Menú para eliminar todo."
    }
    BackupButton(activity, "history-back", "Volver") { activity.home() }
}
