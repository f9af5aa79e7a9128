/*
 * Application subclass that sets up the shared catalog framework for this app. It supplies a fixed
 * bookshelf list, a GutenbooksRepository as catalog source and a context-menu handler, reports no
 * login, does not save or remove lists, and puts an ad banner at the top of the search header. On
 * the first start it writes default preferences from the screen size and device language, then
 * marks the first launch as done.
 */
package biz.teltaren.gutebooks;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.catalog.model.BookAdapter;
import app.catalog.model.BookApp;
import app.catalog.model.CatalogSource;
import app.catalog.model.CatalogView;

import biz.teltaren.catalogbase.support.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GuteBooksApp extends BookApp {
    /**
     * Saving a list does nothing here.
     */
    @Override
    public void saveList(CatalogView cv) {
    }

    /**
     * Nothing is removed, and false is returned to report that.
     */
    @Override
    public boolean removeList(CatalogView cv) {
        return false;
    }
    
    @Override
    public BookAdapter.ContextMenuCallbacks createMenuHandler(FragmentActivity activity) {
        return new ContextMenuHandler(activity);
    }
    
    @Override
    public boolean isLoggedIn() {
        return false;
    }
    
    /**
     * Builds a new list on each call, with the shelves in this order and each one given by the
     * numeric id passed to CatalogView.
     */
    @Override
    public List<CatalogView> getBookshelves() {
        List<CatalogView> bookshelves = new ArrayList<>();
        bookshelves.add(new CatalogView(2));
        bookshelves.add(new CatalogView(4));
        bookshelves.add(new CatalogView(5));
        bookshelves.add(new CatalogView(11));
        bookshelves.add(new CatalogView(0));
        bookshelves.add(new CatalogView(1));
        return bookshelves;
    }
    
    @Override
    public CatalogSource getCatalogSource() {
        // Returns a new repository instance on every call.
        return new GutenbooksRepository();
    }
    
    /**
     * Inserts a Google Mobile Ads banner as the first child of head and requests an ad, adding the
     * search text as a keyword when it is present. Any Exception or OutOfMemoryError raised while
     * building or loading the banner is logged and not rethrown, so a failure does not reach the
     * caller.
     */
    @Override
    public void addSearchBar(ViewGroup head, String search) {
        try {
            AdView adView = new AdView(this);
            adView.setId(R.id.admob_view);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.SMART_BANNER);
            head.addView(adView, 0);
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            if (search != null) {
                adBuilder.addKeyword(search);
            }
            AdRequest adRequest = adBuilder.build();
            adView.loadAd(adRequest);
        } catch (OutOfMemoryError oom) {
            Log.logException("Unexpected exception", oom);
        } catch (Exception e) {
            Log.logException("Unexpected exception", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // firstLaunch defaults to true, so the defaults are written only once and later launches
        // keep any values the user has changed.
        boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
        if (firstLaunch) {
            SharedPreferences.Editor editor = prefs.edit();

            // Only small screens default to text mode; other sizes leave the key unset, so its own
            // default applies.
            int screenSmall = getResources().
                    getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (screenSmall == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                editor.putBoolean("default_to_text_mode", true);
            }

            // Lowercasing with Locale.US avoids locale-specific case rules. English, Spanish,
            // French and German each map to a three-letter code, and any other language leaves
            // "languages" unset.
            String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
            switch (lang) {
                case "en":
                    editor.putString("languages", "eng");
                    break;
                case "es":
                    editor.putString("languages", "spa");
                    break;
                case "fr":
                    editor.putString("languages", "fre");
                    break;
                case "de":
                    editor.putString("languages", "ger");
                    break;
            }

            editor.putBoolean("firstLaunch", false);
            // apply() writes asynchronously. firstLaunch is written in the same batch, so the
            // defaults and the flag are committed together.
            editor.apply();
        }
    }
}
