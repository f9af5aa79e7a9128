/*
 * Fills the language picker's display names and codes from resource arrays, and clears the
 * repository cache once a choice is saved so later loads use it.
 */
package biz.teltaren.gutebooks;

import android.app.Activity;

import app.catalog.model.LanguageDialogHelper;

class LanguageOptionsLoader extends LanguageDialogHelper {
    @Override
    protected void prepareLanguages(Activity context) {
        displayNames = context.getResources().getStringArray(R.array.language_array);
        codes = context.getResources().getStringArray(R.array.language_names);
    }

    @Override
    protected void onLanguagesSaved(Activity context) {
        GutenbooksRepository.clearCache();
    }
}
