/*
 * Keeps a private folder of .mmpbackup files and a JSON history of backup operations in shared
 * preferences, and runs automatic backups and export reminders. Saving, deleting and history edits
 * take the companion lock, and each save or deletion adds a history row, newest first.
 * configureAuto stores key material in the vault and sets the interval, and schedule registers one
 * persisted daily job. automatic and remind each check their own elapsed time before acting, so
 * that daily job can drive intervals of one day or more.
 */
package com.brirotix.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class BackupManager(
    private val context: Context,
    val vault: SecretVault = SecretVault(context),
) {
    val data = BackupData(context, vault)
    private val prefs = context.getSharedPreferences("backup_state_v1", Context.MODE_PRIVATE)
    private val directory = File(context.filesDir, "portable-backups-v1").apply { mkdirs() }

    /**
     * An unreadable or malformed history string gives an empty list rather than an error.
     */
    fun records(): List<JSONObject> = synchronized(lock) { runCatching { BackupModel.rows(JSONArray(prefs.getString("history", "[]"))) }.getOrDefault(emptyList()) }
    /**
     * Only letters, digits, underscore, dot and dash are allowed, so a name cannot hold a path
     * separator; any other name throws IllegalArgumentException.
     */
    fun file(name: String): File { require(name.matches(Regex("[A-Za-z0-9_.-]+\\.mmpbackup"))); return File(directory, name) }

    fun record(operation: String, name: String = "", size: Long = 0, parts: Set<BackupPart> = emptySet(), status: String = "ok") = synchronized(lock) {
        // The type comes from the part count: all eight parts give "completo", none gives "archivo
        // / operación", and three give "personalizado".
        val row = JSONObject().put("at", System.currentTimeMillis()).put("operation", operation).put("name", name).put("size", size)
            .put("components", JSONArray(parts.map(BackupPart::name)))
            .put("format", 1).put("type", if (parts.size == BackupPart.entries.size) "completo" else if (parts.isEmpty()) "archivo / operación" else "personalizado")
            .put("status", status)
        // The new row goes first and the list is cut to 100, so the oldest rows drop off; commit
        // is synchronous and a failed write throws.
        check(prefs.edit().putString("history", JSONArray((listOf(row) + records()).take(100)).toString()).commit())
    }

    fun save(bytes: ByteArray, parts: Set<BackupPart>, automatic: Boolean = false, operation: String = if (automatic) "automático" else "creado"): File = synchronized(lock) {
        // Runs on the bytes before any file is created or any space check is made.
        BackupArchive.inspect(bytes)
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss_SSS"))
        val selected = file("StartPoint_${if (automatic) "Auto" else "Backup"}_$stamp.mmpbackup")
        // For a 10 MB archive, free space must exceed 30 MB plus 1 MiB.
        require(directory.usableSpace > bytes.size * 3L + 1_048_576) { "No hay espacio suficiente. Exporta y elimina respaldos locales." }
        BackupData.atomic(selected, bytes)
        record(operation, selected.name, selected.length(), parts)
        schedule()
        // Only automatic saves stamp lastAuto and prune older automatic files.
        if (automatic) {
            prefs.edit().putLong("lastAuto", System.currentTimeMillis()).commit()
            retain()
        }
        selected
    }

    /**
     * The lock is reentrant, so the nested lock in save does not block; the empty part set gives
     * the row type "archivo / operación".
     */
    fun received(bytes: ByteArray): File = synchronized(lock) { save(bytes, emptySet(), operation = "recibido") }
    /**
     * A missing file is accepted, but an existing file that fails to delete throws before anything
     * is recorded.
     */
    fun delete(name: String) = synchronized(lock) { val target = file(name); require(!target.exists() || target.delete()); record("eliminado", name) }
    fun localFiles(): List<File> = synchronized(lock) {
        val root = directory.canonicalFile
        (directory.listFiles() ?: emptyArray()).filter {
            // The canonical parent check drops entries that resolve outside the folder; the result
            // is newest first.
            it.isFile && it.name.matches(Regex("[A-Za-z0-9_.-]+\\.mmpbackup")) && it.canonicalFile.parentFile == root
        }.sortedByDescending(File::lastModified)
    }
    fun deleteLocalFiles(names: Set<String>) = synchronized(lock) {
        val available = localFiles().associateBy(File::getName)
        // Every name is checked before any deletion, so one unknown name deletes nothing; a failed
        // delete midway keeps the earlier deletions.
        require(names.all(available::containsKey)) { "Un archivo ya no está disponible." }
        names.forEach { check(available.getValue(it).delete()) { "No se pudo eliminar una copia local." } }
    }
    fun removeHistoryRecord(row: JSONObject) = synchronized(lock) {
        val name = row.optString("name")
        if (name.isNotBlank()) localFiles().firstOrNull { it.name == name }?.let { check(it.delete()) { "No se pudo eliminar una copia local." } }
        // Named rows are dropped by name, so every row sharing that file name goes; nameless rows
        // must match the whole JSON text.
        val retained = records().filterNot { if (name.isNotBlank()) it.optString("name") == name else it.toString() == row.toString() }
        check(prefs.edit().putString("history", JSONArray(retained).toString()).commit())
    }
    fun clearLocalFilesAndHistory() = synchronized(lock) {
        deleteLocalFiles(localFiles().map(File::getName).toSet())
        check(prefs.edit().remove("history").commit())
    }
    fun exportAttempt(name: String) = record("enviado al navegador", name, file(name).length())
    fun confirmExport(name: String) = synchronized(lock) {
        val selected = file(name); require(selected.exists())
        val length = selected.length()
        // The local copy is deleted only once the file is known to exist, and its length is read
        // first so the record still has it.
        check(selected.delete()) { "No se pudo eliminar la copia local." }
        record("exportación confirmada; copia local eliminada", name, length)
        prefs.edit().putLong("lastExport", System.currentTimeMillis()).apply()
    }
    fun getLastExport(): Long = prefs.getLong("lastExport", 0)
    /**
     * Rows are newest first, so this is the latest successful created or automatic backup;
     * received copies do not count.
     */
    fun getLastSuccess(): JSONObject? = records().firstOrNull { it.optString("status") == "ok" && it.optString("operation") in listOf("creado", "automático") }
    fun interval(): Long = prefs.getLong("interval", 0)
    fun retention(): Int = prefs.getInt("retention", 3)
    fun reminderDays(): Int = prefs.getInt("reminder", 7)
    /**
     * Pruning runs at once, so lowering the count deletes surplus automatic files right away.
     */
    fun retention(count: Int) { require(count in 1..10); prefs.edit().putInt("retention", count).apply(); retain() }
    fun reminder(days: Int) { require(days in listOf(0, 7, 14, 30)); prefs.edit().putInt("reminder", days).apply(); schedule() }

    /**
     * With five automatic files and retention 3, the two oldest by modification time are deleted;
     * delete failures are ignored.
     */
    private fun retain() {
        (directory.listFiles() ?: return).filter { it.name.startsWith("StartPoint_Auto_") && it.extension == "mmpbackup" }
            .sortedByDescending(File::lastModified).drop(retention()).forEach(File::delete)
    }

    fun configureAuto(days: Int, material: BackupArchive.Material? = null) {
        require(days in listOf(0, 1, 7, 30))
        if (days > 0) {
            // Enabling requires material; a null value throws here before anything is stored.
            val secret = JSONObject().put("salt", Base64.getEncoder().encodeToString(requireNotNull(material).salt)).put("key", Base64.getEncoder().encodeToString(material.key))
            vault.put(AUTO_MATERIAL, secret.toString())
        } else vault.remove(AUTO_MATERIAL)
        // Seven days become 604,800,000 ms, and lastAuto is set to now, so the first automatic
        // backup waits one full interval.
        prefs.edit().putLong("interval", days * 86_400_000L).putLong("lastAuto", System.currentTimeMillis()).commit()
        schedule()
    }

    fun schedule() {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // The job is cancelled only when both automatic backups and reminders are off.
        if (interval() == 0L && reminderDays() == 0) scheduler.cancel(JOB) else scheduler.schedule(
            JobInfo.Builder(JOB, ComponentName(context, BackupJob::class.java)).setPersisted(true).setPeriodic(86_400_000L).build(),
        )
    }

    @Throws(JSONException::class)
    fun automatic(now: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        // With a one-day interval and lastAuto 25 hours ago, the backup is due; otherwise this
        // returns false.
        val interval = interval(); if (interval == 0L || now - prefs.getLong("lastAuto", 0) < interval) return@synchronized false
        val stored = vault.get(AUTO_MATERIAL) ?: return@synchronized false
        // Parsing happens outside the try, so malformed stored material throws JSONException to
        // the caller.
        val material = JSONObject(stored)
        val salt = Base64.getDecoder().decode(material.getString("salt"))
        val key = Base64.getDecoder().decode(material.getString("key"))
        val archiveMaterial = BackupArchive.Material(salt, key)
        try {
            val captured = data.capture()
            save(BackupArchive.encrypt(captured, archiveMaterial), BackupPart.entries.toSet(), automatic = true)
        } catch (_: Exception) {
            record("automático", status = "error: no se generó el archivo"); return@synchronized false
        } finally { archiveMaterial.key.fill(0) }
        true
    }

    /**
     * With a 7-day reminder, last export 8 days ago and last reminder 10 days ago, the later stamp
     * gives 8 > 7, so it is due if a successful backup exists.
     */
    fun exportDue(now: Long = System.currentTimeMillis()): Boolean = reminderDays() > 0 &&
        now - maxOf(getLastExport(), prefs.getLong("lastReminder", 0)) > reminderDays() * 86_400_000L && getLastSuccess() != null

    fun remind() {
        if (!exportDue()) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel("backup-export", "Exportar respaldos", NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(context, MainActivity::class.java)
        val open = PendingIntent.getActivity(context, JOB, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        runCatching {
            manager.notify(
                JOB,
                Notification.Builder(context, "backup-export")
                    .setSmallIcon(android.R.drawable.ic_menu_save).setContentTitle("Start Point Player")
                    .setContentText("Guarda una copia del respaldo fuera del Fire TV.").setContentIntent(open).setAutoCancel(true).build(),
            )
            // lastReminder is stamped only if notify did not throw, so a failed notification is
            // retried on the next run.
            prefs.edit().putLong("lastReminder", System.currentTimeMillis()).apply()
        }
    }

    companion object {
        private const val AUTO_MATERIAL = "backup.auto.material"
        const val JOB = 41392
        /**
         * Shared by every instance, so separate managers never write the folder or history at the
         * same time.
         */
        val lock = Any()
    }
}
