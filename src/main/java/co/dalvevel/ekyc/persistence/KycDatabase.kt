/*
 * Keeps the module's data in one SQLite file through SQLiteOpenHelper, and the DAOs read and write
 * rows with plain SQL calls. Every DAO write goes through write, which bumps the changes counter.
 * The Flow readers map each counter value to a fresh query, so collectors see the current row
 * again after such writes. Reads take the newest match, ordered by id descending with a limit of
 * one.
 */
package co.dalvevel.ekyc.persistence

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import co.dalvevel.ekyc.persistence.entities.Process
import co.dalvevel.ekyc.persistence.entities.Profile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/** The module's own SQLite store: the tables of its entities Process, Profile and RateLimit. */
class KycDatabase(context: Context, name: String? = "ekyc.db") : SQLiteOpenHelper(context, name, null, 1) {
    /** Bumped on every write, so the flows read the tables again. */
    internal val changes = MutableStateFlow(0)
    /**
     * Both DAOs hold this helper. The database file opens on the first readable or writable
     * access, not at construction.
     */
    val processDao = ProcessDao(this)
    val profileDao = ProfileDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Process (id INTEGER PRIMARY KEY AUTOINCREMENT, processId TEXT NOT NULL, sejamCode TEXT NOT NULL, nationalCode TEXT NOT NULL, idSerial TEXT NOT NULL, mobile TEXT NOT NULL, firstName TEXT NOT NULL, lastName TEXT NOT NULL, gender TEXT NOT NULL, videoText TEXT, time INTEGER, active INTEGER NOT NULL, phrase TEXT)")
        db.execSQL("CREATE TABLE Profile (id INTEGER PRIMARY KEY AUTOINCREMENT, loginToken TEXT NOT NULL, mobile TEXT NOT NULL)")
        db.execSQL("CREATE TABLE RateLimit (id INTEGER PRIMARY KEY AUTOINCREMENT, step TEXT NOT NULL, time INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Runs the block on the writable database and bumps changes only after the block returns, so a
     * block that throws notifies no reader. The block's Long result, such as a new row id, is
     * passed back.
     */
    internal fun write(block: SQLiteDatabase.() -> Long): Long = writableDatabase.block().also { changes.value++ }
}

class ProcessDao(private val db: KycDatabase) {
    /** The latest active process, or null. */
    fun getProcess(): Flow<Process?> = db.changes.map { query("active = 1", emptyArray()) }

    /**
     * A one-shot read rather than a flow: the newest row with that processId, or null.
     */
    fun getProcessById(processId: String): Process? = query("processId = ?", arrayOf(processId))

    /** Adds the process, or replaces the row of the same processId; the other processes become inactive. */
    fun insert(process: Process) = db.write {
        // An active process first sets every row inactive, so it ends up the only active process.
        // An inactive process leaves the other rows' flags untouched.
        if (process.active) update("Process", ContentValues().apply { put("active", 0) }, null, null)
        val values = ContentValues().apply {
            put("processId", process.processId); put("sejamCode", process.sejamCode)
            put("nationalCode", process.nationalCode); put("idSerial", process.idSerial)
            put("mobile", process.mobile); put("firstName", process.firstName)
            put("lastName", process.lastName); put("gender", process.gender)
            put("videoText", process.videoText); put("time", process.time)
            put("active", if (process.active) 1 else 0); put("phrase", process.phrase)
        }
        // update returns the count of changed rows. Zero means no row has this processId, so the
        // row is inserted and its id is returned; otherwise 0L is returned. Example: storing the
        // same processId again with new videoText rewrites that row and yields 0.
        if (update("Process", values, "processId = ?", arrayOf(process.processId)) == 0) insert("Process", null, values) else 0L
    }

    private fun query(where: String, args: Array<String>): Process? =
        db.readableDatabase.query("Process", null, where, args, null, null, "id DESC", "1").use { c ->
            if (!c.moveToFirst()) null else Process(
                c.long("id"), c.text("processId"), c.text("sejamCode"), c.text("nationalCode"), c.text("idSerial"),
                c.text("mobile"), c.text("firstName"), c.text("lastName"), c.text("gender"), c.textOrNull("videoText"),
                c.long("time"), c.long("active") == 1L, c.textOrNull("phrase"),
            )
        }
}

class ProfileDao(private val db: KycDatabase) {
    /**
     * Re-queries after a write to any table made through write, not only Profile writes. The flow
     * is a StateFlow, so rapid writes may be merged into one read.
     */
    fun getProfile(): Flow<Profile?> = db.changes.map {
        db.readableDatabase.query("Profile", null, null, null, null, null, "id DESC", "1").use { c ->
            if (!c.moveToFirst()) null else Profile(c.long("id"), c.text("loginToken"), c.text("mobile"))
        }
    }

    /**
     * Appends a row each time. getProfile reads only the newest, so earlier rows remain but are
     * not returned.
     */
    fun insert(profile: Profile) = db.write {
        insert("Profile", null, ContentValues().apply { put("loginToken", profile.loginToken); put("mobile", profile.mobile) })
    }

    /**
     * delete returns the removed row count as an Int, which is widened to fit write's Long block.
     */
    fun clear() = db.write { delete("Profile", null, null).toLong() }
}

/**
 * getColumnIndexOrThrow fails at once on an unknown column name, and a NULL value is read as an
 * empty string.
 */
private fun Cursor.text(name: String) = getString(getColumnIndexOrThrow(name)).orEmpty()
private fun Cursor.textOrNull(name: String): String? = getString(getColumnIndexOrThrow(name))
private fun Cursor.long(name: String) = getLong(getColumnIndexOrThrow(name))
