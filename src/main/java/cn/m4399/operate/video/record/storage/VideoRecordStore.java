/*
 * Keeps video recording rows in one SQLite table inside the app's private "databases" directory.
 * The constructor creates the database file and, if missing, the table, and stores whether setup
 * worked. When it failed, every later read returns an empty result and every write does nothing.
 * Each operation opens its own connection under the shared static read or write lock and closes it
 * before returning. Reads go through one query builder that appends a caller-supplied WHERE clause
 * and always sorts newest createdAt first. Writes run in a transaction that rolls back on
 * SQLException.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * SQLite implements.
 */
public class VideoRecordStore {
    /**
     * Built once per instance from the table name; queryModels places its condition between this
     * and orderSql.
     */
    private final String selectSql;
    private final String orderSql;
    /**
     * Ten placeholders match the ten columns of buildCreateTableSql in order, so record.toBindArgs
     * must yield ten values in that column order. OR IGNORE means a row whose key already exists
     * leaves the stored row unchanged.
     */
    private final String insertSql;
    // One lock for every store, held for the whole of each read or write, because each caller
    // opens its own store and connection.
    private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    /**
     * Both are views of one fair reentrant lock, so openReadDb and openWriteDb can take the same
     * lock again while their caller already holds it.
     */
    private static final Lock readLock = readWriteLock.readLock();
    private static final Lock writeLock = readWriteLock.writeLock();
    private final File dbFile;
    /**
     * False when initTable returned false or threw; every read and write checks it before touching
     * the database.
     */
    private final boolean opened;
    private final String tableName;

    /**
     * Create a database.
     *
     * @param dbName    database name
     * @param tableName default table
     */
    public VideoRecordStore(String dbName, String tableName) {
        // Null means the directory or file could not be made, and construction fails with an
        // SQLException instead of leaving a half-built store.
        dbFile = createDbFile(dbName);
        if (dbFile == null) {
            throw new SQLException("Create database failed!");
        }

        this.tableName = tableName;
        insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + tableName;
        // Newest createdAt comes first in every result, which is why markDraft stamping the
        // current time moves a row to the front.
        orderSql = "ORDER BY createdAt DESC";

        boolean init;
        try {
            // An SQLException from opening or creating the table is logged and leaves the store
            // closed instead of failing construction.
            init = initTable();
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.warn("Init database error: " + e.getMessage());
            init = false;
        }
        opened = init;
    }

    /**
     * Creates a database file.
     *
     * @return existed or creates file.
     */
    private File createDbFile(String name) {
        // getDir normally creates the directory; the mkdirs check covers the case where it is
        // still missing.
        File dbPath = AppContext.getContext().getDir("databases", Context.MODE_PRIVATE);
        if (!dbPath.exists() && !dbPath.mkdirs()) {
            return null;
        }

        File dbFile = new File(dbPath.getAbsoluteFile() + File.separator + name);
        // An existing file is reused as is; only a missing one is created empty, and SQLite
        // initialises it on first open.
        if (!dbFile.exists()) {
            try {
                if (!dbFile.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                Logger.warn(e.getMessage());
                return null;
            }
        }

        return dbFile;
    }

    /**
     * Init tables in database.
     *
     * @throws SQLException open database failed or execute sql exception.
     */
    private boolean initTable() throws SQLException {
        SQLiteDatabase db = openWriteDb();
        // A read-only connection cannot create the table, so it counts as failed setup.
        if (db == null || !db.isOpen() || db.isReadOnly()) {
            return false;
        }
        // sqlite_master lists the table only if it exists, so zero rows means it must be created.
        // tableName goes unquoted into this and every other statement, so it must be a plain SQL
        // identifier.
        Cursor cursor = db.rawQuery(
                "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + tableName + "'", null);
        String createTable = buildCreateTableSql();
        // A null cursor is treated like an empty one, and the table is created.
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                db.execSQL(createTable);
            }
            cursor.close();
        } else {
            db.execSQL(createTable);
        }
        db.close();

        return true;
    }

    /**
     * Find recored with type in database.
     *
     * @param type record type
     * @return the records
     */
    VideoModel[] findByType(int type) {
        // type is an int, so the concatenated text can only be a number; the result is every row
        // of that type, newest first, or an empty array.
        return queryModels("WHERE type=" + type);
    }

    /**
     * Returns the newest row whose mp4 path equals the argument exactly, or null when none match.
     */
    VideoModel findByMp4(String mp4) {
        // Quotes are doubled so the path cannot break out of the SQL literal
        String escaped = mp4 == null ? null : mp4.replace("'", "''");
        VideoModel[] models = queryModels("WHERE mp4='" + escaped + "'");
        return models.length > 0 ? models[0] : null;
    }

    /**
     * Find all of the recored in database.
     *
     * @return the records
     */
    VideoModel[] findAll() {
        // An empty condition leaves just SELECT and ORDER BY, so every row comes back, newest
        // first.
        return queryModels("");
    }

    /**
     * Insert a record into database.
     *
     * @param record a record
     */
    public void insert(VideoModel record) {
        // Held across open, transaction and close, so no reader or other writer runs in between.
        writeLock.lock();
        try {
            SQLiteDatabase db = opened ? openWriteDb() : null;
            if (!opened || db == null || !db.isOpen()) {
                return;
            }
            db.beginTransaction();
            try {
                db.execSQL(insertSql, record.toBindArgs());
                Logger.info("Add a new VideoModel %s in TABLE %s", record, tableName);
                // Success is marked only after execSQL returns, so a thrown SQLException leaves it
                // unmarked and endTransaction rolls back.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Sets type to 0 and createdAt to now on every row with this mp4 path; if no row matches,
     * nothing changes.
     */
    void markDraft(String mp4) {
        writeLock.lock();
        try {
            SQLiteDatabase db = opened ? openWriteDb() : null;
            if (!opened || db == null || !db.isOpen()) {
                return;
            }
            ContentValues cv = new ContentValues();
            cv.put("type", 0);
            cv.put("createdAt", System.currentTimeMillis());
            db.beginTransaction();
            try {
                // The path goes in as a bind argument, so unlike findByMp4 it needs no quote
                // escaping.
                db.update(tableName, cv, "mp4=?", new String[]{mp4});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Open sqlite database.
     *
     * @return the sqlite database.
     */
    private SQLiteDatabase openWriteDb() {
        // Callers such as insert already hold the write lock, so this lock and unlock only raise
        // and lower the hold count; from initTable it covers just the open.
        writeLock.lock();
        try {
            // An SQLException here is logged and turned into null, which callers treat like a
            // closed store.
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.warn("Open database error: %s", e.getMessage());
            return null;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Query records by SQL.
     *
     * @param condition where
     * @return the records
     */
    private VideoModel[] queryModels(String condition) {
        // The read lock lets several queries run at once while keeping writes out.
        readLock.lock();
        try {
            // Returned unchanged when the store is closed or the cursor is null, so callers always
            // get an array, never null.
            VideoModel[] records = new VideoModel[0];
            SQLiteDatabase db = opened ? openReadDb() : null;
            if (!opened || db == null || !db.isOpen()) {
                return records;
            }

            // condition is inserted verbatim; for example findByType(2) runs "SELECT * FROM
            // <table> WHERE type=2 ORDER BY createdAt DESC".
            Cursor cursor = db.rawQuery(selectSql + " " + condition + " " + orderSql, null);
            Logger.debug("Query Model: %s", selectSql + " " + condition + " " + orderSql);
            if (cursor != null) {
                // Sized to the row count up front and filled in cursor order, so index i is the
                // i-th newest row.
                records = new VideoModel[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    records[i] = VideoModel.fromCursor(cursor);
                    i += 1;
                }
                cursor.close();
            }
            db.close();

            return records;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Open sqlite database under the read lock.
     *
     * @return the sqlite database.
     */
    private SQLiteDatabase openReadDb() {
        // Same pattern as openWriteDb, but with the read lock that queryModels already holds.
        readLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.warn("Open database error: %s", e.getMessage());
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Delete a record by its key.
     *
     * @param key record key
     */
    void deleteByKey(String key) {
        writeLock.lock();
        try {
            SQLiteDatabase db = opened ? openWriteDb() : null;
            if (!opened || db == null || !db.isOpen()) {
                return;
            }
            db.beginTransaction();
            try {
                Logger.warn("Delete an VideoModel: " + key);
                // key is the primary key, so at most one row is removed; an unknown key removes
                // nothing.
                db.delete(tableName, "key=?", new String[]{key});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Sql for creating table.
     *
     * @return the created table sql.
     */
    private String buildCreateTableSql() {
        // Column order here fixes the positional order for insertSql's VALUES list; key is the
        // primary key used by deleteByKey and INSERT OR IGNORE.
        return "CREATE TABLE " + tableName
                + " (key VARCHAR(32) PRIMARY KEY, type INTEGER, uid VARCHAR(32), "
                + "mp4 VARCHAR(128), duration INTEGER, thumbnail VARCHAR(128), "
                + "createdAt INTEGER, updatedAt INTEGER, published INTEGER, "
                + "origin VARCHAR(32))";
    }
}
