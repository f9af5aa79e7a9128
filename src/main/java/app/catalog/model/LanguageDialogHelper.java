package app.catalog.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dialog that chooses the catalog's languages. The choice is kept in the "languages" preference
 * as quoted codes separated by commas, for example 'eng','fre'; choosing none removes it, so that
 * every language is shown.
 */
public abstract class LanguageDialogHelper
{
    protected String[] displayNames;
    protected String[] codes;

    /** Fills displayNames and codes, two lists of the same length and order. */
    protected abstract void prepareLanguages(Activity context);

    /** Called after a new choice is saved. */
    protected abstract void onLanguagesSaved(Activity context);

    public Dialog create(final Activity activity)
    {
        prepareLanguages(activity);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String saved = prefs.getString("languages", "");
        List<String> current = Arrays.asList(saved.replaceAll("^'", "").replaceAll("'$", "").split("','"));
        final boolean[] checked = new boolean[codes.length];
        for (int i = 0; i < codes.length; i++) {
            checked[i] = current.contains(codes[i]);
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.languages)
                .setMultiChoiceItems(displayNames, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> save(activity, prefs, checked))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void save(Activity activity, SharedPreferences prefs, boolean[] checked)
    {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            if (checked[i]) {
                chosen.add("'" + codes[i] + "'");
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (chosen.isEmpty()) {
            editor.remove("languages");
        } else {
            editor.putString("languages", String.join(",", chosen));
        }
        editor.apply();
        onLanguagesSaved(activity);
    }
}
