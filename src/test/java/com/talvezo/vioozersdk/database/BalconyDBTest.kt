/*
 * Tests BalconyDB on a named database file. The first test covers DAO inserts that replace rows of
 * the same id, nullable columns, the cascade from ServerChatMessage to DBChatAttachment, and
 * clearAllTables, which empties rows but keeps the tables. The second prefills two files and
 * checks that a file with an unrelated table opens, while one whose WebForm table differs from the
 * schema throws. Every write runs through offMain, because Room rejects database work on the main
 * thread.
 */
package com.talvezo.vioozersdk.database

import android.database.sqlite.SQLiteDatabase
import com.talvezo.vioozersdk.live.offMain
import com.talvezo.vioozersdk.network.models.LocalUserChatPost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BalconyDBTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun keepsPostsClearsTablesAndCascadesAttachments() {
        // Giving a name makes the database a file under the app's database folder, as the exists()
        // check confirms.
        val db = BalconyDB.create(ctx, "test.db")
        val dao = db.balconyDao()
        val post = LocalUserChatPost(id = "p1", timestamp = 20, eventID = "e1", userID = "u1", lat = 1.5,
            isFirstReportMessage = true, type = "image", durationInS = 3, isFromGallery = false)
        val earlier = post.copy(id = "p0", timestamp = 10, text = "hi", lat = null, isFromGallery = null)
        offMain {
            // The second insert has the same id "p1", so it replaces this row and the text
            // "replaced below" does not survive.
            dao.insertLocalUserChatPost(post.copy(text = "replaced below"))
            dao.insertLocalUserChatPost(post)
            dao.insertLocalUserChatPost(earlier)
            dao.insertLocalUserChatPost(post.copy(id = "p2", eventID = "e2"))
        }
        assertTrue(ctx.getDatabasePath("test.db").exists())
        val sql = db.openHelper.writableDatabase
        // Only event e1 rows, ordered by timestamp, so p0 (10) comes before p1 (20), and p2 under
        // e2 is left out.
        val kept = sql.query("SELECT id, text, lat, isFirstReportMessage, isFromGallery FROM LocalUserChatPost WHERE eventID = ? ORDER BY timestamp",
            arrayOf("e1")).use { c -> List(c.count) { c.moveToNext(); List(c.columnCount) { i -> c.getString(i) } } }
        // Booleans are stored as "1"/"0", and null lat and isFromGallery stay SQL NULL. p1's text
        // is null because the replacing copy had none.
        assertEquals(listOf(listOf("p0", "hi", null, "1", null), listOf("p1", null, "1.5", "1", "0")), kept)
        fun count(table: String) = sql.query("SELECT count(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }
        offMain {
            sql.execSQL("INSERT INTO ServerChatMessage (id, origin, type, timestamp, eventID) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>("m1", "user", "text", 1L, "e1"))
            sql.execSQL("INSERT INTO DBChatAttachment (attachmentID, messageID, eventID, `key`, type, data) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf("a1", "m1", "e1", "k", "image", "{}"))
            // Deleting message m1 removes its attachment a1 too, leaving DBChatAttachment empty.
            sql.execSQL("DELETE FROM ServerChatMessage WHERE id = ?", arrayOf("m1"))
        }
        assertEquals(0, count("DBChatAttachment"))

        offMain { db.clearAllTables() }
        assertEquals(0, count("LocalUserChatPost"))
        // After clearAllTables all 7 named tables still exist.
        assertEquals(7, sql.query("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN " +
            "('ServerChatMessage','DBChatAttachment','ServerActivityFeedItem','LocalUserChatPost','DBChatEvent','UserWebFormState','WebForm')")
            .use { it.moveToFirst(); it.getInt(0) })
        db.close()
    }

    @Test
    fun validatesTheSchemaOfAFileThatHoldsTables() {
        fun prefill(name: String, create: String) = ctx.getDatabasePath(name).let {
            it.parentFile!!.mkdirs()
            SQLiteDatabase.openOrCreateDatabase(it, null).use { db -> db.execSQL(create) }
        }
        prefill("ok.db", "CREATE TABLE Other (a TEXT)")
        // Same table name as the schema's WebForm but a different shape; opening it throws an
        // IllegalStateException whose message names WebForm.
        prefill("bad.db", "CREATE TABLE WebForm (uuid TEXT NOT NULL PRIMARY KEY)")
        offMain { BalconyDB.create(ctx, "ok.db").apply { openHelper.writableDatabase; close() } }
        val e = assertThrows(IllegalStateException::class.java) {
            offMain { BalconyDB.create(ctx, "bad.db").openHelper.writableDatabase }
        }
        assertTrue(e.message, e.message!!.contains("WebForm"))
    }
}
