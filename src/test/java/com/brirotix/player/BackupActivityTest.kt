/*
 * Exercises the backup screen end to end: saving an encrypted backup, restoring with a password
 * check, merge planning, rolling back an interrupted restore, the weekly job, local copies and
 * history, transfer through a local web page, the first-run restore path and the PIN gate.
 * Activities are launched by hand and recorded so close can shut them, and PlayerRuntime is
 * invalidated around each test so its process-wide services start fresh. Every tap goes through a
 * semantics click and then settle, which polls until the activity is no longer busy, because
 * backup work finishes off the main thread.
 */
package com.brirotix.player

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import com.brirotix.player.stubs.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupActivityTest {
    /**
     * Installed in the constructor, so it is in place before the rule or any test code runs.
     */
    init { AndroidKeyStoreStandIn.install() }

    /**
     * An empty rule: activities are launched by hand through launch, and the rule only finds and
     * acts on their composed nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read through a getter on each use; demo_state_v1 holds setting.hide-adult, which the restore
     * tests change and check.
     */
    private val main get() = app.getSharedPreferences("demo_state_v1", Context.MODE_PRIVATE)
    /**
     * Set by open, or by the first-run test, from the launched scenario; tests read its busy,
     * view, message, chosen and other state.
     */
    private lateinit var activity: BackupActivity

    private val started = mutableListOf<ActivityScenario<*>>()

    // The services outlive a test (a process-wide singleton); each test starts the app afresh and
    // closes what it started.
    @Before fun freshStart() = PlayerRuntime.invalidate()
    @After fun close() { started.forEach { it.close() }; PlayerRuntime.invalidate() }

    /**
     * The scenario is recorded before it is returned, so close shuts it even when the test fails.
     */
    private fun <A : Activity> launch(intent: Intent) = ActivityScenario.launch<A>(intent).also { started += it }

    private fun open(firstInstall: Boolean = false) {
        // firstInstall travels as the first-install extra, the same extra the first-run test finds
        // on the intent MainActivity starts.
        val intent = Intent(app, BackupActivity::class.java).putExtra("first-install", firstInstall)
        launch<BackupActivity>(intent).onActivity { activity = it }
    }

    /** Lets the main thread run until [done] holds; backup steps run on Dispatchers.IO. */
    private fun settle(done: () -> Boolean = { !activity.busy }) {
        // At most 150 rounds of waitForIdle plus a 100 ms sleep, about 15 seconds, before failing;
        // done is checked right after each idle wait.
        repeat(150) { rule.waitForIdle(); if (done()) return; Thread.sleep(100) }
        error("timed out")
    }

    private fun tap(text: String) {
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    private fun type(secret: String) {
        // Each character is a key on the on-screen pad; input longer than four characters, such as
        // the eight-letter passwords, also taps Listo, while a four-digit PIN does not.
        secret.forEach { tap("$it") }
        if (secret.length > 4) tap("Listo")
    }

    /** Answers the system picker that the activity opened with [uri]. */
    private fun pick(uri: Uri) {
        // Takes the start-for-result the activity issued, so the result is delivered under that
        // request's intent.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /** A backup of the present configuration with password aaaaaaaa, as a file the picker can offer. */
    private fun backupFile() = File(app.cacheDir, "respaldo.mmpbackup").apply {
        // Captures the configuration at the moment of the call, so the file reflects whatever the
        // preferences hold then.
        writeBytes(BackupArchive.encrypt(BackupManager(app).data.capture(), "aaaaaaaa".toCharArray()))
    }

    @Test
    fun fullBackupIsCreatedAndSavedToTheChosenFile() {
        open()
        // Four digits, so type adds no Listo tap.
        type("1234")
        tap("Crear respaldo completo")
        tap("Crear con contraseña")
        type("aaaaaaaa")
        // After the password the flow is on the file step, where the save target is chosen.
        assertEquals("file", activity.view)
        tap("Guardar en un archivo")
        // The picker answers with a file path, as the start command's pick: step does.
        val saved = File(app.cacheDir, "fuera.mmpbackup")
        // saved need not exist yet; the answer only names where the activity should write.
        pick(Uri.fromFile(saved))
        assertEquals("Archivo guardado.", activity.message)
        // The bytes in the chosen file must equal the bytes written to the picked path.
        assertArrayEquals(activity.chosen!!.readBytes(), saved.readBytes())
    }

    @Test
    fun restoreChecksThePasswordThenAppliesTheBackup() {
        // The backup captures Activado and the live value is then switched, so only a real restore
        // can bring Activado back.
        main.edit().putString("setting.hide-adult", "Activado").commit()
        val file = backupFile()
        main.edit().putString("setting.hide-adult", "Desactivado").commit()
        open(firstInstall = true)
        tap("Restaurar desde un archivo")
        pick(Uri.fromFile(file))
        tap("Revisar archivo y restaurar")
        // bbbbbbbb does not match the aaaaaaaa the file was encrypted with.
        type("bbbbbbbb")
        assertEquals("Contraseña incorrecta o archivo dañado.", activity.message)
        // After the refusal the check is started again from the same button.
        tap("Revisar archivo y restaurar")
        type("aaaaaaaa")
        tap("Revisar cambios")
        tap("Restaurar ahora")
        assertEquals("done", activity.view)
        assertEquals("Activado", main.getString("setting.hide-adult", null))
    }

    @Test
    fun mergeRestoreKeepsOneRowPerTitleWithOnlyTheChosenStates() {
        // One M3U source whose id, lista, is what each title's source field refers to.
        val source = JSONObject().put("id", "lista").put("type", "M3U").put("name", "Lista")
            .put("connection", JSONObject().put("id", "lista").put("type", "M3U").put("server", "http://127.0.0.1:8080/lista.m3u"))
        // A movie row with a single state, for the profile principal, carrying the favorite flag.
        fun title(id: String, favorite: Boolean) = JSONObject().put("source", "lista").put("kind", "MOVIE").put("id", id).put("title", "Película $id")
            .put("states", JSONArray().put(JSONObject().put("profile", "principal").put("favorite", favorite)))
        // Locally title 7 exists and is not a favorite.
        val local = BackupManager(app).data.capture().put("sources", JSONArray().put(source)).put("references", JSONArray().put(title("7", false)))
        // The incoming data is a copy of local with 7 marked favorite and a new title 8, also
        // favorite.
        val incoming = BackupModel.copy(local).put("references", JSONArray().put(title("7", true)).put(title("8", true)))
        // Only the general settings are chosen; matches keep what is here.
        val plan = BackupModel.plan(local, incoming, setOf(BackupPart.SETTINGS), false, BackupConflict.KEEP, true)
        val rows = BackupModel.rows(plan.data.getJSONArray("references"))
        // Trace: 7 is in both, so one row keeps the local favorite false; 8 is added, but its
        // first state has no favorite key, shown as -, since states were not among the chosen
        // parts.
        assertEquals(listOf("7:false", "8:-"), rows.map { "${it.getString("id")}:${it.getJSONArray("states").getJSONObject(0).opt("favorite") ?: "-"}" })
    }

    @Test
    fun interruptedRestoreIsRolledBackAtTheNextStart() {
        val data = BackupManager(app).data
        main.edit().putString("setting.hide-adult", "Activado").commit()
        val backup = data.capture()
        main.edit().putString("setting.hide-adult", "Desactivado").commit()
        // The rollback journal in filesDir; a start through PlayerRuntime.get acts on it and
        // removes it.
        val journal = File(app.filesDir, "backup-rollback.v1")
        var left: ByteArray? = null
        // The power fails once the restore has written its first part: the disk then holds this journal.
        val crash = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> if (left == null) left = journal.readBytes() }
        main.registerOnSharedPreferenceChangeListener(crash)
        data.restore(backup)
        main.unregisterOnSharedPreferenceChangeListener(crash)
        // Writes the mid-restore journal back, so the disk holds it although the restore finished.
        journal.writeBytes(left!!)
        PlayerRuntime.invalidate()
        // Getting the runtime after invalidating it is a new start; that start must undo the
        // restore, bringing back Desactivado, and delete the journal.
        PlayerRuntime.get(app)
        PlayerRuntime.invalidate()
        assertEquals("Desactivado", main.getString("setting.hide-adult", null))
        assertFalse(journal.exists())
    }

    @Test
    fun automaticBackupIsScheduledAndItsJobSavesAndReminds() {
        open()
        type("1234")
        tap("Respaldo automático")
        tap("Cada semana")
        type("aaaaaaaa")
        // The weekly choice must leave a pending job under BackupManager.JOB, served by BackupJob.
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(BackupManager.JOB)!!
        assertEquals(BackupJob::class.java.name, job.service.className)
        // A week later the system runs the job.
        app.getSharedPreferences("backup_state_v1", Context.MODE_PRIVATE).edit().putLong("lastAuto", 0).commit()
        val service = Robolectric.setupService(BackupJob::class.java)
        // Only the job id is given; every other constructor argument is null, zero or false.
        service.onStartJob(JobParameters(null, null, BackupManager.JOB, null, null, null, 0, false, false, false, null, null, null))
        // Waits for the job to report itself finished instead of the activity being idle.
        settle { shadowOf(service).isJobFinished }
        // single() also requires exactly one local file, named with the StartPoint_Auto_ prefix.
        assertTrue(activity.manager.localFiles().single().name.startsWith("StartPoint_Auto_"))
        // Exactly one notification is posted, the reminder.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun localCopiesAndHistoryAreListedAndDeleted() {
        val manager = BackupManager(app)
        // A saved local copy with every part, which the screen lists and which also appears in the
        // history.
        val copy = manager.save(backupFile().readBytes(), BackupPart.entries.toSet())
        open()
        type("1234")
        tap("Copias locales e historial")
        tap("Seleccionar copias para eliminar")
        // The row label is a box, the file name and the size in KB with one decimal in US format,
        // so 2048 bytes reads 2.0 KB; the text must match exactly.
        tap("☐ ${copy.name} · ${"%.1f KB".format(java.util.Locale.US, copy.length() / 1024.0)}")
        tap("Eliminar seleccionadas")
        assertFalse(copy.exists())
        // Menu on a history row deletes it.
        rule.onNodeWithText("· creado ·", substring = true).performSemanticsAction(SemanticsActions.RequestFocus)
            .performKeyInput { pressKey(Key.Menu) }
        settle()
        assertEquals("Registro eliminado.", activity.message)
        // The history then holds no record with the deleted copy's name.
        assertTrue(manager.records().none { it.optString("name") == copy.name })
    }

    @Test
    fun backupTravelsToAndFromThePhonePage() {
        // Here the device's local network is this machine's loopback.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 8)) })
        val sent = backupFile().readBytes()
        open(firstInstall = true)
        tap("Transferir con celular o laptop (red local)")
        val transfer = activity.transfer!!
        val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
        // GET by default; with a body it becomes a POST carrying an Origin equal to the page's own
        // url, and a token adds a bearer Authorization header.
        fun call(path: String, body: ByteArray? = null, token: String? = null): HttpResponse<ByteArray> {
            val request = HttpRequest.newBuilder(URI(transfer.url + path))
            if (body != null) request.POST(HttpRequest.BodyPublishers.ofByteArray(body)).header("Origin", transfer.url)
            token?.let { request.header("Authorization", "Bearer $it") }
            return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
        }
        val page = String(call("/").body())
        // The hidden csrf value is read out of the page's form.
        val csrf = Regex("name=\"csrf\" value=\"([^\"]+)\"").find(page)!!.groupValues[1]
        // Pairing posts the csrf value and the code the TV shows; the response body is the bearer
        // token used for the calls that follow.
        val token = String(call("/pair", "csrf=$csrf&code=${transfer.code}".toByteArray()).body())
        assertEquals(200, call("/upload", sent, token).statusCode())
        // chosen is set once the TV has received the upload.
        settle { activity.chosen != null }
        val download = call("/download", token = token)
        // The download must return the uploaded bytes unchanged.
        assertArrayEquals(sent, download.body())
        val name = activity.chosen!!.name
        // The TV counts the file as delivered just after sending it.
        settle { call("/confirm-export", name.toByteArray(), token).statusCode() == 200 }
        // Once the export is confirmed, no local file remains.
        assertTrue(activity.manager.localFiles().isEmpty())
    }

    @Test
    fun firstRunRestoreOpensTheBackupScreenThenTheRestoredApp() {
        // Starts a fresh app process before MainActivity is launched by hand.
        newAppProcess()
        val file = backupFile()
        val home = launch<MainActivity>(Intent(app, MainActivity::class.java))
        // Back from home leads to the screen that offers restoring a backup.
        home.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Restore existing backup").performSemanticsAction(SemanticsActions.OnClick)
        // The intent MainActivity starts is captured and checked rather than run, then launched
        // below.
        val asked = shadowOf(app).nextStartedActivity
        assertTrue(asked.getBooleanExtra("first-install", false))
        // Home drops to CREATED while the backup screen is in front, as when another activity
        // covers it.
        home.moveToState(Lifecycle.State.CREATED)
        launch<BackupActivity>(asked).onActivity { activity = it }
        tap("Restaurar desde un archivo")
        pick(Uri.fromFile(file))
        tap("Revisar archivo y restaurar")
        type("aaaaaaaa")
        tap("Revisar cambios")
        tap("Restaurar ahora")
        tap("Cerrar")
        // Back on the first-run screen, the app starts again from the restored settings.
        home.moveToState(Lifecycle.State.RESUMED)
        // Back now reaches Who's watching?, shown once the restored settings are in place.
        home.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Who's watching?").assertExists()
    }

    @Test
    fun principalPinGuardsBackupWork() {
        // Sets the Principal PIN to 1234 before the screen opens.
        setPinOnIo(FamilyStore(app, SecretVault(app)), "1234".toCharArray())
        open()
        rule.onNodeWithText("PIN de Principal").assertExists()
        type("9999")
        assertFalse(activity.unlocked)
        // A wrong PIN keeps the screen locked and shows a message beginning with PIN incorrecto.
        assertTrue(activity.message.startsWith("PIN incorrecto"))
        type("1234")
        assertTrue(activity.unlocked)
        // Once unlocked, the PIN pad title is gone.
        assertEquals(0, rule.onAllNodesWithText("PIN de Principal").fetchSemanticsNodes().size)
    }
}
