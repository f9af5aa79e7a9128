package app.catalog.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

/** The dialog that sets the directory downloads are saved in. */
public final class DownloadLocationDialog
{
    private DownloadLocationDialog()
    {
    }

    /**
     * Shows the directory saved under key, or the app's own download directory. Saving creates the
     * directory and stores its path under key.
     */
    public static Dialog createDownloadLocationDialog(final Activity activity, final String key)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final EditText path = new EditText(activity);
        File appDir = activity.getExternalFilesDir(null);
        path.setText(prefs.getString(key, appDir != null ? appDir.getPath() : activity.getFilesDir().getPath()));
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.download_location)
                .setView(path)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String dir = path.getText().toString();
                    new File(dir).mkdirs();
                    prefs.edit().putString(key, dir).apply();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
