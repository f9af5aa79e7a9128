/*
 * Models one edition of a work as a Book backed by a row in the local database. An instance built
 * from an API item starts with both loaded and saved false. One built from a cursor starts with
 * both true. Getters that need stored state call ensureLoaded, which reads the row at most once.
 * Each setter updates its field, calls saveToDatabase so that the row exists, and then updates its
 * column. Static helpers find and open the downloaded ePub, build its download URL, and convert id
 * lists to and from comma-joined text. removeDownload deletes the files and records and then
 * broadcasts a notification.
 */
package biz.teltaren.gutebooks;

import android.app.ActivityOptions;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import biz.teltaren.catalogbase.support.Log;

import com.google.common.collect.ImmutableList;

import app.api.gutenbooks.model.EditionItem;

import app.catalog.model.Book;
import app.catalog.model.BookApp;
import app.catalog.model.Person;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

class Edition extends Book {
    private String workId;

    private String editionId;
    private String title;
    private String coverUrl;
    /**
     * A non-null volume marks the edition as downloaded for isDownloaded, and getReadId prefers it
     * over fileIds.
     */
    private String volume;
    /**
     * addDownload sets bit 1 and removeDownload resets the whole value to 0. getTrackCount
     * reports 1 for any nonzero value.
     */
    private int downloadState = 0;
    private List<String> fileIds;
    private List<String> authorIds;
    /**
     * position and seconds are stored together by setProgress and read back lazily through
     * ensureLoaded.
     */
    private long position;
    private long seconds;
    /**
     * volatile because resolveAuthors can assign it from a background thread while the UI thread
     * reads it.
     */
    private volatile List<Person> authors;
    private float rating;
    private int starred;
    private int groupIndex;
    /**
     * 0 means no choice has been made, so the preference decides; 1 forces text mode and 2 forces
     * graphics mode.
     */
    private int graphicsMode = 0;

    /**
     * loaded means the fields already reflect the database row. saved means the row is known to
     * exist, so the later column updates have a row to change.
     */
    private boolean loaded = false;
    private boolean saved = false;

    /**
     * The fields come from the API item. If ensureLoaded later finds a stored row, that row
     * overwrites these values.
     */
    Edition(EditionItem bookSummary, String workId) {
        context = BookApp.getInstance();
        editionId = bookSummary.getId();
        title = bookSummary.getTitle();
        coverUrl = bookSummary.getCoverUrl();
        fileIds = bookSummary.getFileIds();
        this.workId = workId;
        authorIds = bookSummary.getAuthorIds();
    }

    Edition(Cursor c) {
        context = BookApp.getInstance();
        loadFromCursor(c);
    }

    /**
     * The stored download filename is parsed as a Uri and opened through the ContentResolver; the
     * caller owns and must close the returned stream. If the file is gone, its download record is
     * deleted, so later calls take the not-downloaded path.
     */
    static InputStream openEpubStream(String editionId) {
        String fName = findEpubPath(editionId);
        if (fName != null) {
            try {
                Uri uri = Uri.parse(fName);
                ContentResolver cr = BookApp.getInstance().getContentResolver();
                InputStream is = cr.openInputStream(uri);
                return is;
            } catch (FileNotFoundException fnf) {
                Log.reportError("File not found, removing reference: " + fName);
                removeFileRecord(editionId);
                return null;
            }
        }

        Log.reportError("Attempting to get ePub data for book that is not downloaded.");
        return null;
    }

    /**
     * The download base comes from the "epub_download_base" setting, by default the public host.
     */
    static String buildEpubUrl(String editionId) {
        String base = PreferenceManager.getDefaultSharedPreferences(BookApp.getInstance())
                .getString("epub_download_base", "http://www.archive.org/download/");
        // The base is used as is, with no separator added. A base "B/" and id "x" give
        // "B/x/x.epub", so the base must end with a slash.
        return new Formatter().format(Locale.US,"%s%s/%s.epub", base, editionId, editionId).toString();
    }

    /**
     * Returns null when there is no download row for the id. The database is closed even if the
     * lookup throws.
     */
    static String findEpubPath(String editionId) {
        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        String path = null;
        try {
            path = db.getDownloadFilename(editionId);
        } finally {
            db.close();
        }

        return path;
    }



    // On-demand database load
    private void ensureLoaded() {
        // Runs at most once. If no row exists, the constructed values stay in place, but loaded is
        // still set, so the database is not queried again.
        if (loaded)
            return;

        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        Cursor c = db.findEdition(editionId);
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                loadFromCursor(c);
            }
        } finally {
            c.close();
            db.close();
        }

        loaded = true;
    }

    /**
     * "a,b" gives ["a","b"] and null gives an empty immutable list. The result of Arrays.asList
     * has a fixed size, so elements cannot be added or removed.
     */
    static List<String> splitIds(String asString) {
        if (asString == null)
            return ImmutableList.of();
        return Arrays.asList(asString.split(","));
    }

    /**
     * The inverse of splitIds: ["a","b"] gives "a,b", an empty list gives an empty string, and
     * null stays null.
     */
    static String joinIds(List<String> asList) {
        if (asList == null)
            return null;
        return TextUtils.join(",", asList);
    }

    /**
     * Returns the number of download rows deleted.
     */
    private static int removeFileRecord(String editionId) {
        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        try {
            return db.deleteDownload(editionId);
        } finally {
            db.close();
        }
    }

    @Override
    public double getDuration() {
        return 0;
    }

    @Override
    public int getProgress() {
        return 1;
    }

    /**
     * The row is inserted first so the starred update has a row to change. The notification is
     * sent in the finally block, so it goes out even if the update throws.
     */
    private void saveStarred() {
        saveToDatabase();
        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        try {
            db.setEditionStarred(editionId, starred);
        } finally {
            db.close();
            Book.sendStarNotification(context);
        }
    }


    /**
     * The caller must have moved the cursor onto a row. The sec and pos values are read as ints
     * and widened to long.
     */
    private void loadFromCursor(Cursor c) {
        editionId   = c.getString(c.getColumnIndexOrThrow("editionid"));
        workId      = c.getString(c.getColumnIndexOrThrow("workid"));
        title       = c.getString(c.getColumnIndexOrThrow("title"));
        coverUrl    = c.getString(c.getColumnIndexOrThrow("albumcoverurl"));
        volume       = c.getString(c.getColumnIndexOrThrow("vol"));
        seconds     = c.getInt(c.getColumnIndexOrThrow("sec"));
        position    = c.getInt(c.getColumnIndexOrThrow("pos"));
        rating      = c.getFloat(c.getColumnIndexOrThrow("rating"));
        fileIds     = splitIds(c.getString(c.getColumnIndexOrThrow("aids")));
        authorIds   = splitIds(c.getString(c.getColumnIndexOrThrow("authids")));
        starred     = c.getInt(c.getColumnIndexOrThrow("starred"));
        groupIndex  = c.getInt(c.getColumnIndexOrThrow("gindx"));
        downloadState = c.getInt(c.getColumnIndexOrThrow("dl"));
        graphicsMode = c.getInt(c.getColumnIndexOrThrow("gfx"));
        // On the main thread author resolution is deferred to a background task, so authors can
        // still be null just after this returns.
        resolveAuthors((GutenbooksRepository) ((GuteBooksApp) BookApp.getInstance()).getCatalogSource());
        // Marks the fields as matching the stored row, so ensureLoaded and saveToDatabase skip
        // their database work.
        loaded = true;
        saved = true;
    }

    String getVolume() {
        ensureLoaded();
        return volume;
    }

    int getGroupIndex() {
        ensureLoaded();
        return groupIndex;
    }

    String getReaderUrl() {
        // Substitutes getReadId, so the volume when set and otherwise the first file id, into the
        // reader URL template.
        return new Formatter().format(Locale.US,"https://archive.org/stream/%s#mode/1up", getReadId()).toString();
    }

    String getWorkId() {
        return workId;
    }

    /**
     * The row is inserted first, since exactly one row is expected to change when the last-read
     * time is updated.
     */
    void logOpen() {
        saveToDatabase();
        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        if (db.updateLastRead(editionId) != 1) {
            Log.reportError("Error logging open to local DB");
        }
        db.close();
    }

    void saveToDatabase() {
        // Only the first call writes. It inserts the edition row, and author rows if authors are
        // already resolved; after a main-thread resolveAuthors they may still be pending.
        if (!saved) {
            BookDatabase db = new BookDatabase(BookApp.getInstance());
            db.open();
            try {
                db.insertEdition(editionId, title, joinIds(authorIds), coverUrl, joinIds(fileIds), workId);
                if (authors != null) {
                    for (Person author: authors) {
                        db.insertAuthor(author.getId(), author.getName());
                    }
                }
            } finally {
                db.close();
            }

            saved = true;
        }
    }

    /**
     * On the main thread this reposts itself to an AsyncTask and returns at once. Elsewhere it
     * runs inline. Authors the repository cannot find are skipped, so the list can be shorter than
     * authorIds.
     */
    void resolveAuthors(final GutenbooksRepository repo) {
        // Compares against the main looper's thread to decide whether to move the repository
        // lookups to a background task.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    resolveAuthors(repo);
                    return null;
                }
            }.execute();
        } else {
            if (authorIds != null) {
                // Filled aside and then set whole, so a reader never sees a list being filled.
                List<Person> resolved = new ArrayList<>(authorIds.size());
                for (String aid: authorIds) {
                    Person author = repo.findAuthor(aid);
                    if (author != null) {
                        resolved.add(author);
                    }
                }
                authors = resolved;
            }
        }
    }

    /**
     * Unlike most getters here, this does not call ensureLoaded, so it returns the value as
     * constructed or loaded.
     */
    List<String> getFileIds() {
        return fileIds;
    }

    long getPosition() {
        ensureLoaded();
        return position;
    }

    String getReadId() {
        ensureLoaded();
        // A set volume takes precedence. Otherwise the first entry of fileIds is used, which
        // throws if that list is empty or null.
        if (volume != null)
            return volume;
        return fileIds.get(0);
    }

    long getSeconds() {
        ensureLoaded();
        return seconds;
    }

    void setProgress(long seconds, long position) {
        this.seconds = seconds;
        this.position = position;
        saveToDatabase();
        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        // The fields are set before the row is inserted, but insertEdition is not given them, so
        // this update is what stores them.
        db.setEditionPosition(editionId, seconds, position);
        db.close();
    }

    /**
     * Passing null clears the stored volume, which makes isDownloaded false; removeDownload relies
     * on this.
     */
    void setVolume(String volume) {
        this.volume = volume;
        saveToDatabase();
        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        db.setEditionVolume(editionId, volume);
        db.close();
    }

    int addDownload(String url, String filename) {
        // Sets only bit 1, so repeated downloads leave the state unchanged. Returns the new
        // download row id narrowed to int.
        downloadState |= 1;
        saveToDatabase();
        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        try {
            db.setEditionDownloadState(editionId, downloadState);
            return (int) db.insertDownload(url, filename);
        } finally {
            db.close();
        }
    }

    void setGroupIndex(int index) {
        groupIndex = index;
        saveToDatabase();
        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        db.setEditionIndex(editionId, index);
        db.close();
    }

    /**
     * Stores an explicit choice, so from then on the default_to_text_mode preference no longer
     * affects isGraphicsMode.
     */
    void setGraphicsMode(boolean on) {
        if (on) {
            graphicsMode = 2;
        } else {
            graphicsMode = 1;
        }

        saveToDatabase();

        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        db.setEditionGraphics(editionId, graphicsMode);
        db.close();
    }

    boolean isGraphicsMode() {
        ensureLoaded();
        if (graphicsMode == 2)
            return true;

        if (graphicsMode == 1)
            return false;

        // With no stored choice the preference decides: default_to_text_mode set to true gives
        // false, and when it is unset the default false gives true.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BookApp.getInstance());
        return !settings.getBoolean("default_to_text_mode", false);
    }

    @Override
    public void download(FragmentActivity activity) {
        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            DownloadDialogFragment downloadDialog = new DownloadDialogFragment();
            downloadDialog.setBook(this);
            downloadDialog.show(fm, "DownloadEdition");
        } catch (IllegalStateException ex) {
            Log.reportException("Unexpected exception", ex);
        }
    }

    @Override
    public int getTrackCount() {
        ensureLoaded();
        if (downloadState != 0)
            return 1;
        return 0;
    }

    @Override
    public List<Person> getAuthors() {
        return authors;
    }

    @Override
    public boolean isFavorite() {
        return true;
    }

    @Override
    public String getId() {
        return editionId;
    }

    @Override
    public String getLanguage() {
        return null;
    }

    @Override
    public String getCoverUrl() {
        return coverUrl;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public float getRating() {
        return rating;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void open(FragmentActivity activity) {
        // Delegates to the shared reader launch, which also logs the open against the parent work
        // in the background.
        EBookWork.openReader(workId, getId());
    }

    @Override
    public void openWithOptions(FragmentActivity activity, ActivityOptions activityOptions) {
        open(activity);
    }

    @Override
    public boolean isDownloaded() {
        // Based on volume, not downloadState, so getTrackCount and isDownloaded can disagree.
        return volume != null;
    }

    @Override
    public void removeDownload() {
        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        try {
            // Each file id is looked up separately; ids with no download record are skipped.
            for (String id: fileIds) {
                String path = db.getDownloadFilename(id);
                if (path != null) {
                    try {
                        File f = new File(new URI(path).getPath());
                        if (!f.exists()) {
                            Log.reportError("File does not exist " + f);
                        }
                        if (!f.delete()) {
                            Log.reportError("Failed to delete file " + path);
                        }
                    } catch (URISyntaxException urie) {
                        Log.reportException("Unable to parse file name " + path, urie);
                    }
                    // The record is deleted even when the file was missing, could not be deleted,
                    // or its path could not be parsed.
                    db.deleteDownload(id);
                }
            }
            downloadState = 0;
            db.setEditionDownloadState(editionId, 0);
        } finally {
            db.close();
        }

        // Runs after the database is closed, because setVolume opens its own connection and also
        // inserts the row if it is not yet saved.
        setVolume(null);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BookApp.getInstance());
        Intent intent = new Intent("biz.teltaren.librivox.DOWNLOAD_NOTIFICATION");
        // A local broadcast so components registered for this action in the same process can
        // refresh their download state.
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void star(FragmentActivity activity) {
        // star sets the flag to 1, unstar sets it to 0, and isStarred checks for a value above 0.
        starred = 1;
        saveStarred();
    }

    @Override
    public boolean isStarred() {
        ensureLoaded();
        // Any positive value counts as starred.
        return starred > 0;
    }

    @Override
    public void unstar() {
        starred = 0;
        saveStarred();
    }
}
