/*
 * Stages catalog entries for one source in a throwaway SQLite file in the cache directory, each
 * stored as an encrypted payload keyed by kind and id with an increasing sequence number. Callers
 * wrap each kind's reads in module, which commits them as one transaction or, on failure, rolls
 * them back, rewinds the sequence and drops that kind's count. add inserts new rows and merges
 * repeats, counting only distinct rows. close deletes the file and its sidecars, and the shared
 * active set keeps cleanupInterrupted from deleting stage files still open.
 */
package com.brirotix.player

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.EntryCodec
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.XtreamParser

import java.io.Closeable
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CatalogImportStage(context: Context, private val vault: SecretVault, val source: String) : Closeable {
    private val token = UUID.randomUUID().toString()
    val file = File(context.cacheDir, "catalog-import-$token.db"); private val db: SQLiteDatabase; private val counts = mutableMapOf<MediaKind, Int>(); private var sequence = 0L; private val insert: SQLiteStatement; private val update: SQLiteStatement
    init {
        active.add(file.absolutePath)
        // The (kind,id) primary key makes a repeated entry conflict, and the seq index supports
        // reading rows back in arrival order.
        db = SQLiteDatabase.openOrCreateDatabase(file, null); db.execSQL("CREATE TABLE incoming_rows(kind TEXT NOT NULL,id TEXT NOT NULL,seq INTEGER NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(kind,id))"); db.execSQL("CREATE INDEX incoming_seq ON incoming_rows(seq)")
        insert = db.compileStatement("INSERT OR IGNORE INTO incoming_rows(kind,id,seq,payload) VALUES(?,?,?,?)"); update = db.compileStatement("UPDATE incoming_rows SET payload=? WHERE kind=? AND id=?")
    }
    // Associated data binding each encrypted row to this stage, source and row identity.
    fun purpose(kind: String, id: String) = "catalog-stage|$token|$source|$kind|$id"; fun count(kind: MediaKind) = counts[kind] ?: 0; fun total(completed: Set<MediaKind>) = completed.sumOf(::count)
    fun <T> module(kind: MediaKind, read: () -> T): T {
        val before = sequence; db.beginTransaction()
        // Example: sequence is 10, three adds bring it to 13, then read throws; sequence returns
        // to 10, the rows are rolled back and the kind's count is removed entirely.
        return try { read().also { db.setTransactionSuccessful() } } catch (error: Throwable) { sequence = before; counts.remove(kind); throw error } finally { db.endTransaction() }
    }
    fun add(entry: Entry) {
        require(entry.item.sourceId == source); val kind = entry.item.kind.name; val id = entry.item.id; val aad = purpose(kind, id)
        // The sequence advances even when the row turns out to be a duplicate, so the merged row
        // keeps its first seq and that number goes unused.
        insert.bindString(1, kind); insert.bindString(2, id); insert.bindLong(3, sequence++); insert.bindString(4, vault.encryptCache(EntryCodec.encode(entry), aad))
        // INSERT OR IGNORE makes executeInsert return -1 on a key conflict, so only new rows
        // increase the count.
        if (insert.executeInsert() == -1L) {
            // Row already staged: merge categories from the earlier copy into the new entry.
            val old = db.rawQuery("SELECT payload FROM incoming_rows WHERE kind=? AND id=?", arrayOf(kind, id)).use { row -> row.moveToFirst(); EntryCodec.decode(vault.decryptCache(row.getString(0), aad)) }
            update.bindString(1, vault.encryptCache(EntryCodec.encode(XtreamParser.retainCategories(entry, old)), aad)); update.bindString(2, kind); update.bindString(3, id); update.executeUpdateDelete()
        } else counts[entry.item.kind] = count(entry.item.kind) + 1
    }
    /**
     * The isOpen check lets finish run before close without closing twice.
     */
    fun finish() { if (db.isOpen) { insert.close(); update.close(); db.close() } }
    /**
     * Deletion runs in finally, so the files go even if closing the database throws.
     */
    override fun close() { try { finish() } finally { file.delete(); listOf("-journal", "-wal", "-shm").forEach { File("${file.path}$it").delete() }; active.remove(file.absolutePath) } }
    companion object {
        /**
         * The pattern matches the lowercase UUID names built in the constructor, so other cache
         * files are left alone.
         */
        private val active = ConcurrentHashMap.newKeySet<String>(); private val ownedName = Regex("catalog-import-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.db")
        fun cleanupInterrupted(context: Context) = context.cacheDir.listFiles().orEmpty().filter { it.isFile && ownedName.matches(it.name) && it.absolutePath !in active }
            .forEach { file -> file.delete(); listOf("-journal", "-wal", "-shm").forEach { File("${file.path}$it").delete() } }
    }
}
