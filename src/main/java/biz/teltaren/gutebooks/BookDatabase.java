/*
 * Stores a catalog of works, editions, authors, work-to-edition links and downloaded files in a
 * local SQLite database. Every instance reads and writes through the static database field, which
 * open() fills and close() releases once the shared count returns to zero, so each query or update
 * must come between an open() and its matching close(). Query methods return cursors over the
 * editions or works table, and the caller must close them. The author-name and download-filename
 * lookups close their own cursor and return null when no row matches. Inserts return -1 instead of
 * throwing when SQLite raises an SQLException, and setters return the number of rows changed.
 */
package biz.teltaren.gutebooks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import biz.teltaren.catalogbase.support.Log;

import java.util.Collection;

/*
 * Callers create a BookDatabase object, then call open() to get a writeable database.
 * All instances share one DatabaseHelper and database in static fields, with a count of open callers.
 */
class BookDatabase {

	private final Context context;
	/**
	 * Null until the first open(), and every query method dereferences it, so calling one before
	 * open() throws a NullPointerException.
	 */
	private static SQLiteDatabase database = null;
	private static DatabaseHelper helper;
	/**
	 * Number of open() calls not yet matched by close(): the helper is created when the count goes
	 * from 0 to 1 and closed when it drops back to 0.
	 */
	private static int openCount = 0;

	BookDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Every edition query returns distinct rows with all columns, fills the ? placeholders in
	 * whereClause from whereArgs, and accepts a null orderBy for SQLite's default order.
	 */
	private Cursor queryEditions(String whereClause, String[] whereArgs, String orderBy) {
		return database.query(true, "editions", null,
				whereClause, whereArgs, null, null, orderBy, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Version 1 of the file named gutebooksdata; SQLiteOpenHelper runs onCreate only when
			// that file does not exist yet.
			super(context, "gutebooksdata", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.info("Creating new database");
			db.execSQL("create table works (_id integer primary key autoincrement not null, workid text not null unique, title" +
					" text not null, authids text,albumcoverurl text, edition text, rating real);");
			// In editions, last holds a read time in milliseconds, dl a download state where
			// values above zero count as downloaded, starred is 1 when starred, and sec and pos
			// hold a saved reading position.
			db.execSQL("create table editions (_id integer primary key autoincrement not null, editionid text not null unique," +
					" workid text, title text not null, albumcoverurl text, vol text, rating real, starred integer, last integer, dl" +
					" integer, aids text,authids text,gfx integer, gindx integer, sec integer, pos integer);");
			db.execSQL("create index worksindex on works (workid)");
			db.execSQL("create index editionsindex on editions (editionid)");
			db.execSQL("create table authors (_id integer primary key autoincrement not null, authorid text not null unique," +
					" name text not null);");
			// Holds one row per work and edition pair written by insertWork, keyed by the text ids
			// rather than by _id.
			db.execSQL("create table works_editions (_id integer primary key autoincrement not null, workid text not null," +
					" editionid text not null);");
			db.execSQL("create table downloads (_id integer primary key autoincrement not null, aid text not null unique," +
					" filename text, gfxroot text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	void close() {
		synchronized ("dblock") {
			// Only the caller that brings the count to zero closes the helper, and that closes the
			// shared database for all instances.
			if (--openCount == 0) {
				if (helper != null) {
					helper.close();
				} else {
					Log.warn("Close called on database, but no open database found");
				}
			}	
		}
	}

	Cursor queryDownloads() {
		// Matches editions with a positive download state; rows where dl was never set hold null
		// and do not match.
		return queryEditions("dl > 0", null, null);
	}
	
	Cursor findEdition(String editionId) {
		return queryEditions("editionid=?", new String[] {editionId}, null);
	}

	Cursor queryRecentEditions() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored cutoff defaults to 0, so with no setting every edition that has ever been
		// given a last time is returned, newest first.
		long lastThen = settings.getLong("last", 0) ;
		return queryEditions("last>?", new String[] {String.valueOf(lastThen)}, "last DESC");
	}

	Cursor queryStarredEditions() {
		return queryEditions("starred=1", null, null);
	}

	Cursor findWork(String workId) {
		return database.query(true, "works", null, "workid=?", new String[] {workId}, null, null, null, null);
	}
	
	String getAuthorName(String authorId) {
		Cursor authorCursor = database.query("authors", new String[] {"name"}, "authorid=?",
				new String[] {authorId}, null, null, null, null);
		try {
			// On an empty result moveToFirst leaves the cursor after the last row, and the next
			// check turns that into a null return.
			authorCursor.moveToFirst();
			if (authorCursor.isAfterLast()) {
				return null;
			}
			int col = authorCursor.getColumnIndexOrThrow("name");
			return authorCursor.getString(col);
		} finally {
			authorCursor.close();
		}
	}
	
	String getDownloadFilename(String fileId) {
		Cursor download = database.query("downloads", new String[] {"filename"}, "aid=?",
				new String[] {fileId}, null, null, null, null);
		try {
			download.moveToFirst();
			if (download.isAfterLast()) {
				return null;
			}
			int col = download.getColumnIndexOrThrow("filename");
			return download.getString(col);
		} finally {
			download.close();
		}
	}
	
	long insertAuthor(String authorId, String authorName) {
		ContentValues values = new ContentValues();
		values.put("authorid", authorId);
		values.put("name", authorName);
		try {
			// CONFLICT_FAIL makes a second author with the same authorid raise an SQLException,
			// which becomes -1; otherwise the new row's _id is returned.
			return database.insertWithOnConflict("authors", null, values, SQLiteDatabase.CONFLICT_FAIL);
		} catch (SQLException e) {
			return -1;
		}
	}

	long insertEdition(String editionId, String title, String authids, String coverUrl, String aids, String workId) {
		ContentValues values = new ContentValues();
		values.put("editionid", editionId);
		values.put("title", title);
		values.put("albumcoverurl", coverUrl);
		values.put("aids", aids);
		values.put("authids", authids);
		values.put("workid", workId);
		try {
			return database.insertWithOnConflict("editions", null, values, SQLiteDatabase.CONFLICT_FAIL);
		} catch (SQLException e) {
			return -1;
		}
	}
	
	long insertWork(String workId, String title, String authids, String coverUrl,
			float rating, Collection<String> editionIds) {
		ContentValues values = new ContentValues();
		values.put("workid", workId);
		values.put("title", title);
		values.put("albumcoverurl", coverUrl);
		values.put("rating", rating);
		values.put("authids", authids);	
		long insertId;
		try {
			// The work row is written before its links, so if this insert fails no link is
			// written.
			insertId = database.insertWithOnConflict("works", null, values, SQLiteDatabase.CONFLICT_FAIL);
		} catch (SQLException e) {
			return -1;
		}
		if (editionIds != null) {
			// A failing link insert returns -1 at once, and the work row and any earlier links
			// stay in place.
			for (String editionId : editionIds) {
				values = new ContentValues();
				values.put("workid", workId);
				values.put("editionid", editionId);
				try {
					database.insertWithOnConflict("works_editions", null, values, SQLiteDatabase.CONFLICT_FAIL);
				} catch (SQLException e) {
					return -1;
				}				
			}
		}
		
		// This is the _id of the works row, not of any link row.
		return insertId;
	}

	int updateLastRead(String editionId) {
		ContentValues values = new ContentValues();
		// Wall-clock milliseconds, which queryRecentEditions compares against the saved last
		// setting.
		values.put("last", System.currentTimeMillis());
		return database.update("editions", values, "editionid=?", new String[] { editionId });
	}
	
	/*
	 * Open a writeable database, if not open already, and increment the count of open receivers.
	 */
	public BookDatabase open() {
		synchronized ("dblock") {
			// The first opener creates the helper and the writable database, and later openers
			// only raise the count; open() and close() lock the same interned string, so their
			// count changes cannot interleave.
			if (openCount == 0) {
				helper = new DatabaseHelper(context);
				database = helper.getWritableDatabase();
			}
			openCount++;
		}
		return this;
	}

	int deleteDownload(String fileId) {
		return database.delete("downloads", "aid=?",
				new String[] { fileId });
	}

	/**
	 * Returns the number of rows changed, which is 0 when no work has that id.
	 */
	int setWorkEdition(String workId, String bestEdition) {
		ContentValues values = new ContentValues();
		values.put("edition", bestEdition);
		return database.update("works", values, "workid=?", new String[] { workId });
	}
	
	long insertDownload(String fileId, String filename) {
		ContentValues values = new ContentValues();
		values.put("aid", fileId);
		values.put("filename", filename);
		try {
			return database.insertWithOnConflict("downloads", null, values, SQLiteDatabase.CONFLICT_FAIL);
		} catch (SQLException e) {
			return -1;
		}
	}
	
	int setEditionVolume(String id, String volume) {
		ContentValues values = new ContentValues();
		values.put("vol", volume);
		
		return database.update("editions", values, "editionid=?", new String[] { id });
	}

	int setEditionDownloadState(String id, int state) {
		ContentValues values = new ContentValues();
		values.put("dl", state);
		
		return database.update("editions", values, "editionid=?", new String[] { id });
	}

	int setEditionIndex(String id, int index) {
		ContentValues values = new ContentValues();
		values.put("gindx", index);
		
		return database.update("editions", values, "editionid=?", new String[] { id });
	}

	int setEditionGraphics(String id, int graphics) {
		ContentValues values = new ContentValues();
		values.put("gfx", graphics);
		
		return database.update("editions", values, "editionid=?", new String[] { id });
	}

	/**
	 * Seconds and position are written in one update, so the two stay paired.
	 */
	int setEditionPosition(String id, long seconds, long position) {
		ContentValues values = new ContentValues();
		values.put("sec", seconds);
		values.put("pos", position);

		return database.update("editions", values, "editionid=?", new String[] { id }); 
	}

	int setEditionStarred(String id, int starred) {
		ContentValues values = new ContentValues();
		values.put("starred", starred);

		return database.update("editions", values, "editionid=?", new String[] { id }); 
	}
	
}
