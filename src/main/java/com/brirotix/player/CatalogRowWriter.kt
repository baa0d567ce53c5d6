/*
 * Writes catalog changes into an existing database through statements compiled once and reused,
 * storing a normalized title and an encrypted payload whose associated data names source, kind and
 * id. change writes the same title and body to both catalog and cached_details, and remove deletes
 * the cached_details row before the catalog row. close releases every statement.
 */
package com.brirotix.player

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.EntryCodec

import java.io.Closeable

class CatalogRowWriter(db: SQLiteDatabase, private val vault: SecretVault) : Closeable {
    private val insert = db.compileStatement("INSERT INTO catalog(source,kind,id,title,payload) VALUES(?,?,?,?,?)")
    private val update = db.compileStatement("UPDATE catalog SET title=?,payload=? WHERE source=? AND kind=? AND id=?")
    private val details = db.compileStatement("UPDATE cached_details SET title=?,payload=? WHERE source=? AND kind=? AND id=?")
    private val delete = db.compileStatement("DELETE FROM catalog WHERE source=? AND kind=? AND id=?")
    private val deleteDetails = db.compileStatement("DELETE FROM cached_details WHERE source=? AND kind=? AND id=?")

    /**
     * Binds three consecutive parameters from start; the update statements pass 3 because title
     * and payload take slots 1 and 2.
     */
    private fun SQLiteStatement.identity(source: String, kind: String, id: String, start: Int = 1) {
        bindString(start, source); bindString(start + 1, kind); bindString(start + 2, id)
    }

    private fun payload(e: Entry, encoded: String? = null): String {
        // A caller that already encoded the entry can pass the text to skip encoding it again.
        val value = encoded ?: EntryCodec.encode(e)
        return vault.encryptCache(value, "catalog|${e.item.sourceId}|${e.item.kind}|${e.item.id}")
    }

    fun add(e: Entry, encoded: String? = null) {
        insert.identity(e.item.sourceId, e.item.kind.name, e.item.id)
        insert.bindString(4, CatalogSearch.normalize(e.item.title)); insert.bindString(5, payload(e, encoded)); insert.executeInsert()
    }

    fun change(e: Entry) {
        val title = CatalogSearch.normalize(e.item.title)
        val body = payload(e)
        // An update matching no row changes nothing and raises no error, so entries without cached
        // details are fine.
        listOf(update, details).forEach { it.bindString(1, title); it.bindString(2, body); it.identity(e.item.sourceId, e.item.kind.name, e.item.id, 3); it.executeUpdateDelete() }
    }

    fun remove(source: String, kind: String, id: String) {
        listOf(deleteDetails, delete).forEach { it.identity(source, kind, id); it.executeUpdateDelete() }
    }

    override fun close() {
        listOf(insert, update, details, delete, deleteDetails).forEach(SQLiteStatement::close)
    }
}
