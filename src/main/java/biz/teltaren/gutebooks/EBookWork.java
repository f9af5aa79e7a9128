/*
 * Represents a work, which groups editions, as a catalog Book. Opening, starring or downloading a
 * work first needs an edition. It takes the cached editionId, then the work row in the local
 * database, and if neither has one it runs an EditionLoadTask behind a progress dialog. The
 * resolved edition is then passed to a listener or opened in the reader. setSelectedEdition keeps
 * the in-memory editionId and the stored work-to-edition reference in step. saveWork writes the
 * work row and its authors so later lookups can find them.
 */
package biz.teltaren.gutebooks;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.catalog.model.Book;
import app.catalog.model.BookApp;
import app.catalog.model.BookAdapter;
import app.catalog.model.Person;

import app.api.gutenbooks.model.Work;

import biz.teltaren.catalogbase.support.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class EBookWork extends Book {
    private Collection<String> editionIds;
    /**
     * Package-private because EditionLoadTask reads it directly to log the open and fetch
     * editions.
     */
    String workId;

    private String title;
    private String coverUrl;
    private List<String> authorIds;
    /**
     * Null means no edition is chosen yet. It is filled from the database by loadEditionId or from
     * the loaded editions by setSelectedEdition, and isDownloaded reports on it.
     */
    private String editionId;
    /**
     * Stays null until resolveAuthors runs with a non-null authorIds list. After that it is never
     * rebuilt.
     */
    private List<Person> authors = null;
    private float rating;

    EBookWork() {
        context = BookApp.getInstance();
    }

    /**
     * Opens and closes its own database connection on each call.
     */
    private static void saveEditionRef(Context context, String workId, String editionId) {
        BookDatabase db = new BookDatabase(context);
        db.open();
        db.setWorkEdition(workId, editionId);
        db.close();
    }

    /** Resolves the selected edition, loading the edition list when none is known,
     * then hands it to the listener or opens it in the reader.
     */
    private void openWork(FragmentActivity activity, BookAdapter.ItemEventListener listener) {
        // Called only for its side effect of caching editionId from the work row; the returned
        // value is not used here.
        loadEditionId(activity);
        if (editionId == null) {
            // No edition is known locally, so the editions are fetched in the background. The task
            // then selects one, or offers a picker, and forwards it to the listener or opens it.
            showLoadingDialog(activity, listener);
        } else {
            if (listener != null) {
                // loadEdition returns null when the edition row is absent, and that null is what
                // the listener receives.
                listener.onItemLongClick(loadEdition(editionId), null);
            } else {
                openReader(getId(), editionId);
            }
        }
    }

    /**
     * The reader receives only the edition id as "bookid"; workId is used only to log the open.
     * The activity is started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
     * added.
     */
    static void openReader(String workId, String editionId) {
        final Context context = BookApp.getInstance();
        Intent bookIntent = new Intent(context, ReaderActivity.class);
        bookIntent.putExtra("bookid", editionId);
        bookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(bookIntent);

        // The open is logged off the main thread after the reader has already been started, and
        // nothing waits for the result.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                GutenbooksRepository source = (GutenbooksRepository) ((GuteBooksApp) context).getCatalogSource();
                source.logOpen(workId);
                return null;
            }
        }.execute();
    }

    private static Edition loadEdition(String editionId) {
        final BookApp context = BookApp.getInstance();
        BookDatabase db = new BookDatabase(context);
        db.open();
        Cursor cursor = db.findEdition(editionId);
        Edition edition = null;
        try {
            // On an empty cursor moveToFirst just returns false, and the count check that follows
            // decides the outcome.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                edition = new Edition(cursor);
            } else {
                Log.reportError("Could not find edition " + editionId + " in database.");
            }
        } finally {
            cursor.close();
            db.close();
        }

        return edition;
    }

    /**
     * A cached id is returned without touching the database. Otherwise the "edition" column of the
     * work row is read, and editionId stays null when there is no row or the column is null.
     */
    private String loadEditionId(Context context) {
        if (editionId != null) {
            return editionId;
        }

        BookDatabase db = new BookDatabase(context);
        db.open();
        Cursor c = db.findWork(workId);
        if (c.getCount() > 0) {
            c.moveToFirst();
            editionId = c.getString(c.getColumnIndexOrThrow("edition"));
        }
        c.close();
        db.close();

        return editionId;
    }

    /**
     * Author ids are stored comma-joined, so ["a","b"] becomes "a,b" and a null list is stored as
     * null. Author rows are written only if the authors have already been resolved.
     */
    void saveWork() {
        BookDatabase db = new BookDatabase(BookApp.getInstance());
        db.open();
        db.insertWork(workId, title, Edition.joinIds(authorIds), coverUrl, rating, editionIds);

        if (authors != null) {
            for (Person author: authors) {
                db.insertAuthor(author.getId(), author.getName());
            }
        }

        db.close();
    }

    void showLoadingDialog(FragmentActivity activity, BookAdapter.ItemEventListener listener) {
        // An indeterminate dialog with an empty title. EditionLoadTask dismisses it in
        // onPostExecute.
        ProgressDialog progress = ProgressDialog.show(activity,"", activity.getString(R.string.loading), true);
        new EditionLoadTask(this, activity, progress, listener).execute();
    }

    /**
     * Resolves only once, so an existing authors list is kept even if authorIds changes. Authors the
     * repository cannot find are skipped.
     */
    void resolveAuthors(GutenbooksRepository source) {
        // Unlike Edition.resolveAuthors, this has no main-thread check, so the repository lookups
        // run on whatever thread calls it.
        if (authors == null && authorIds != null) {
            authors = new ArrayList<>(authorIds.size());
            for (int i = 0; i < authorIds.size(); ++i) {
                Person author = source.findAuthor(authorIds.get(i));
                if (author != null) {
                    authors.add(author);
                }
            }
        }
    }

    /**
     * A null edition clears only the in-memory choice and leaves the stored reference untouched. A
     * non-null edition is also written to the database.
     */
    void setSelectedEdition(Edition edition, Context context) {
        if (edition == null) {
            editionId = null;
        } else {
            editionId = edition.getId();
            saveEditionRef(context, getId(), edition.getId());
        }
    }

    @Override
    public void download(final FragmentActivity activity) {
        // The listener passes the download on to the resolved edition, whose download shows the
        // download dialog.
        openWork(activity, new BookAdapter.ItemEventListener() {
            @Override
            public boolean onItemLongClick(Object item, Bundle extras) {
                ((Book)item).download(activity);
                return true;
            }
        });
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
    public int getProgress() {
        return 1;
    }

    @Override
    public String getId() {
        return workId;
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
    public double getDuration() {
        return 0;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public float getRating() {
        return rating;
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    @Override
    public void open(FragmentActivity activity) {
        openWork(activity, null);
    }

    @Override
    public void openWithOptions(FragmentActivity activity, ActivityOptions activityOptions) {
        open(activity);
    }

    /**
     * True as soon as an edition has been chosen, whether or not any file is on disk.
     */
    @Override
    public boolean isDownloaded() {
        return editionId != null;
    }

    @Override
    public void removeDownload() {
        Log.reportError("RemoveDownloads not implemented for EBookWork");
    }

    @Override
    public void star(final FragmentActivity activity) {
        // The star is applied to the resolved edition, and the toast is shown after that edition
        // has been starred.
        openWork(activity, new BookAdapter.ItemEventListener() {
            @Override
            public boolean onItemLongClick(Object item, Bundle extras) {
                Book book = ((Book)item);
                book.star(activity);
                Toast.makeText(activity, R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // Sent right away, so when the edition is still being loaded in the background the
        // notification goes out before the star is stored.
        Book.sendStarNotification(context);
    }

    @Override
    public boolean isStarred() {
        // Always false for a work; the starred flag is kept per edition.
        return false;
    }

    @Override
    public void unstar() {
        Log.reportError("UnStar not implemented for eBookWork");
        Book.sendStarNotification(context);
    }

    /**
     * Built from an API summary. editionId, rating and authors are left unset, and authors are
     * filled only when resolveAuthors is called later.
     */
    EBookWork(Work bookSummary) {
        context = BookApp.getInstance();
        coverUrl = bookSummary.getCoverUrl();
        title = bookSummary.getTitle();
        workId = bookSummary.getId();
        authorIds = bookSummary.getAuthorIds();
    }

    EBookWork(Cursor c) {
        context = BookApp.getInstance();
        workId      = c.getString(c.getColumnIndexOrThrow("workid"));
        title       = c.getString(c.getColumnIndexOrThrow("title"));
        coverUrl    = c.getString(c.getColumnIndexOrThrow("albumcoverurl"));
        editionId   = c.getString(c.getColumnIndexOrThrow("edition"));
        rating      = c.getFloat(c.getColumnIndexOrThrow("rating"));
        authorIds   = Edition.splitIds(c.getString(c.getColumnIndexOrThrow("authids")));
        // Resolves the authors on the constructing thread, so a cursor-built work has its authors
        // as soon as the constructor returns.
        resolveAuthors((GutenbooksRepository) ((GuteBooksApp) BookApp.getInstance()).getCatalogSource());
    }

    @Override
    public String getDescription() { return ""; }

}
