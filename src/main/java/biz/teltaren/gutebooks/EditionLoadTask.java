/*
 * Fetches a work's editions off the main thread and logs the open, then acts on the result on the
 * UI thread. The progress dialog is dismissed first. No editions gives a toast and a log entry.
 * Exactly one edition is saved, recorded as the work's choice, and forwarded to the listener or
 * opened. Several editions open an EditionPickerDialog whose callback, EditionMenuCallback,
 * records whichever edition is chosen. The fields are kept non-private because that callback reads
 * them.
 */
package biz.teltaren.gutebooks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.catalog.model.BookAdapter;

import biz.teltaren.catalogbase.support.Log;

import java.util.List;

// Loads a work's editions in the background, then opens the only one or offers a choice.
class EditionLoadTask extends AsyncTask<Void, Void, List<Edition>> {
    final EBookWork work;
    final ProgressDialog dialog;
    final FragmentActivity activity;
    final BookAdapter.ItemEventListener listener;

    EditionLoadTask(EBookWork work, FragmentActivity activity, ProgressDialog progress, BookAdapter.ItemEventListener listener) {
        this.work = work;
        this.activity = activity;
        dialog = progress;
        this.listener = listener;
    }

    @Override
    protected List<Edition> doInBackground(Void... voids) {
        // The repository comes from the application object, so both network calls run here, off
        // the UI thread.
        GutenbooksRepository source = (GutenbooksRepository) ((GuteBooksApp) activity.getApplication()).getCatalogSource();
        source.logOpen(work.workId);
        return source.loadEditions(work.workId);
    }

    @Override
    protected void onPostExecute(List<Edition> editions) {
        // The activity may have closed while loading, in which case dismissing can throw
        // IllegalArgumentException; that is logged and the result is still handled.
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException closed) {
                Log.reportException("Dismissing dialog from closed activity", closed);
            }
        }

        if (editions == null || editions.isEmpty()) {
            Toast.makeText(activity, R.string.edition_load_fail, Toast.LENGTH_LONG).show();
            Log.reportError("Failed to load editions for work " + work.workId);
        } else if (editions.size() > 1) {
            BookAdapter.ItemEventListener callback = new EditionMenuCallback(EditionLoadTask.this);

            try {
                EditionPickerDialog editionPicker = new EditionPickerDialog();
                editionPicker.showEditions(work, callback);
                editionPicker.show(activity.getSupportFragmentManager(), "edition");
            } catch (IllegalStateException ex) {
                Log.reportException("Unexpected exception", ex);
            }
        } else {
            // With a single edition no picker is shown, and it is saved before being selected so
            // the stored work-to-edition reference points at an existing row.
            Edition edition = editions.get(0);
            edition.saveToDatabase();
            work.setSelectedEdition(edition, activity);
            if (listener != null) {
                listener.onItemLongClick(edition, null);
            } else {
                edition.open(activity);
            }
        }
    }
}
