/*
 * Opens SettingsActivity and taps its preference rows as a user would, then checks what each row
 * stores, deletes or starts. The rows covered are the language list carried into catalog requests,
 * the download folder, the removal of downloaded books, the reset of search history and the recent
 * list, and the rate, feedback and site links. click finds a row by preference key in the list
 * adapter, clicks it and returns the newest dialog; confirm presses that dialog's positive button.
 * Further tests check the first-launch defaults and that the manifest's queries let the app see
 * the intents it looks up.
 */
package biz.teltaren.gutebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import app.catalog.model.CatalogActivity;
import app.catalog.model.CatalogView;

public class SettingsActivityTest extends AppTestBase {
    private SettingsActivity settings() {
        return launch(SettingsActivity.class, new Intent(context(), SettingsActivity.class));
    }

    /** Taps the preference's row, as a user does, and gives the dialog that opens. */
    private static Dialog click(SettingsActivity activity, String key) {
        // idle() first, so the preference list is filled before its adapter is read.
        idle();
        ListView rows = activity.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                // Clicking with the row's own view and id makes the list run the preference's
                // click handling, as a tap would.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
                idle();
                // Gives whichever dialog was shown last, which can be an older one if this click
                // opened none; the rate and feedback checks ignore the result.
                return ShadowDialog.getLatestDialog();
            }
        }
        // A key with no row fails the test at once instead of clicking nothing.
        throw new AssertionError("no row " + key);
    }

    /**
     * Preference dialogs come from either the platform or the AppCompat AlertDialog, whose buttons
     * are reached through different classes.
     */
    private static void confirm(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Lets the button's listener work run before the test asserts on it.
        idle();
    }

    /**
     * Depth-first search for the first EditText, since the dialog's field sits nested in its
     * layout.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Queries the suggestion provider directly, with the prefix as the one argument for the " ?"
     * selection.
     */
    private static Cursor suggestions(String prefix) {
        return context().getContentResolver().query(
                Uri.parse("content://biz.teltaren.gutebooks.BDSearchSuggestionProvider/search_suggest_query"),
                null, " ?", new String[] {prefix}, null);
    }

    @Test
    public void languagesAreSavedAndCarriedByTheCatalogRequests() {
        SettingsActivity activity = settings();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) click(activity, "languages");
        ListView list = dialog.getListView();
        // French is at position 2, and English at 0 starts checked because it is the device
        // language.
        assertEquals("French", list.getAdapter().getItem(2));
        assertTrue(list.isItemChecked(0)); // English, from the device language
        // Checking French and confirming stores both codes, each quoted, joined by a comma.
        list.performItemClick(list.getChildAt(2), 2, 2);
        confirm(dialog);
        assertEquals("'eng','fre'", prefs().getString("languages", null));

        // The catalog sends each language as a repeated languages parameter, which the server uses
        // to narrow works.
        CatalogActivity catalog = catalog(new CatalogView(2));
        assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("getWorks?") && c.contains("languages=eng&languages=fre")));
        assertEquals(8, count(catalog)); // Around the World, in French, joins
    }

    @Test
    public void downloadLocationIsStoredAndMade() throws Exception {
        SettingsActivity activity = settings();
        Dialog dialog = click(activity, "download_location");
        // The books folder does not exist yet, so saving the setting has to create it.
        File dir = new File(Files.createTempDirectory("settings").toFile(), "books");
        editText(dialog.getWindow().getDecorView()).setText(dir.getPath());
        confirm(dialog);
        assertEquals(dir.getPath(), prefs().getString("downloaddir", null));
        assertTrue(dir.isDirectory());
    }

    @Test
    public void removeDownloadsDeletesFilesAndRecords() throws Exception {
        // A text-mode open downloads the EPUB, which gives a file to remove.
        prefs().edit().putBoolean("default_to_text_mode", true).commit();
        launch(ReaderActivity.class, new Intent(context(), ReaderActivity.class).putExtra("bookid", "raven-eng"));
        waitUntil(() -> Edition.findEpubPath("raven-eng") != null);
        File file = new File(Uri.parse(Edition.findEpubPath("raven-eng")).getPath());
        assertTrue(file.exists());

        // Confirming starts the removal, and the deleted_text toast marks its end.
        confirm(click(settings(), "remove_downloads"));
        waitUntil(() -> context().getString(R.string.deleted_text).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        assertNull(Edition.findEpubPath("raven-eng"));
        // The listing for CatalogView(11) comes back empty, so no download record is left.
        assertTrue(new GutenbooksRepository().listBooks(new CatalogView(11), 0).isEmpty());
    }

    @Test
    public void resetClearsSearchHistoryAndTheRecentList() {
        // Saving a recent query may finish later, so the test polls until the prefix po finds it.
        new SearchRecentSuggestions(context(), "biz.teltaren.gutebooks.BDSearchSuggestionProvider", 1).saveRecentQuery("poe", null);
        waitUntil(() -> {
            try (Cursor c = suggestions("po")) {
                return c.getCount() == 1;
            }
        });
        ((Edition) new GutenbooksRepository().findBookById("raven-eng")).logOpen();
        assertEquals(1, new GutenbooksRepository().listBooks(new CatalogView(1), 0).size());

        // The acknowledgment toast is there at once, but the search history is polled until it is
        // empty.
        confirm(click(settings(), "reset_saved_data"));
        assertEquals(context().getString(R.string.reset_saved_data_ack), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> {
            try (Cursor c = suggestions("po")) {
                return c.getCount() == 0;
            }
        });
        assertTrue(new GutenbooksRepository().listBooks(new CatalogView(1), 0).isEmpty());
    }

    @Test
    public void rateFeedbackWebSiteAndVersion() {
        SettingsActivity activity = settings();
        // No store app and no mail app are present under the test, so each click ends in a toast
        // instead of starting an activity.
        click(activity, "rate_app");
        assertEquals(context().getString(R.string.no_market), ShadowToast.getTextOfLatestToast());
        click(activity, "feedback");
        assertEquals(context().getString(R.string.no_email), ShadowToast.getTextOfLatestToast());
        click(activity, "about_app");
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.publisher.example/reader", site.getDataString());

        // The version is the last row of the about category.
        PreferenceCategory about = (PreferenceCategory) activity.findPreference("about");
        Preference version = about.getPreference(about.getPreferenceCount() - 1);
        assertEquals("GuteBooks 1.0", version.getTitle().toString());
        assertEquals("Release 1", version.getSummary().toString());
    }

    @Test
    public void lookedUpAppsAreVisibleThroughTheManifestsQueries() throws Exception {
        // from SDK 30, queryIntentActivities sees only the apps that <queries> names
        List<IntentFilter> queries = new ArrayList<>();
        // Reads the manifest source, relative to the directory the tests run in, and builds one
        // IntentFilter per intent element.
        NodeList intents = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("intent");
        for (int i = 0; i < intents.getLength(); i++) {
            IntentFilter filter = new IntentFilter();
            // Each child adds an action, a data scheme or a MIME type, depending on which
            // attribute it holds, checked in that order.
            for (Node child = intents.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && ((Element) child).hasAttribute("android:name")) {
                    filter.addAction(((Element) child).getAttribute("android:name"));
                } else if (child instanceof Element && ((Element) child).hasAttribute("android:scheme")) {
                    filter.addDataScheme(((Element) child).getAttribute("android:scheme"));
                } else if (child instanceof Element && ((Element) child).hasAttribute("android:mimeType")) {
                    filter.addDataType(((Element) child).getAttribute("android:mimeType"));
                }
            }
            queries.add(filter);
        }
        // The intents the app looks up: a store review link, a text send and a custom search
        // action.
        for (Intent lookup : List.of(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.reader&reviewId=0")),
                new Intent(Intent.ACTION_SEND).setType("plain/text"),
                new Intent("biz.teltaren.librivox.SEARCH"))) {
            // match returns a negative code when nothing matches, and the message names the intent
            // that failed.
            assertTrue(lookup.toString(), queries.stream().anyMatch(f -> f.match(context().getContentResolver(), lookup, false, "") >= 0));
        }
    }

    @Test
    public void firstLaunchSetsTheDefaultsOnce() {
        // The app's onCreate has already run, so firstLaunch is false and the languages default to
        // the device language.
        assertFalse(prefs().getBoolean("firstLaunch", true));
        assertEquals("eng", prefs().getString("languages", null));
        // On a screen that is not small, no text-mode default is written.
        assertFalse(prefs().contains("default_to_text_mode"));
        prefs().edit().putString("languages", "fre").commit();
        ((GuteBooksApp) context()).onCreate();
        assertEquals("fre", prefs().getString("languages", null));
    }

    /**
     * The small screen qualifier makes the first-launch setup turn text mode on.
     */
    @Test
    @Config(qualifiers = "small")
    public void smallScreensStartInTextMode() {
        assertTrue(prefs().getBoolean("default_to_text_mode", false));
    }
}
