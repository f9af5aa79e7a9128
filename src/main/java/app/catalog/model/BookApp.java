package app.catalog.model;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * The application base of a catalog app: where its catalog comes from, its bookshelves, its
 * context menu and its header.
 */
public abstract class BookApp extends Application
{
    private static BookApp instance;

    public BookApp()
    {
        instance = this;
    }

    /** The running application. */
    public static BookApp getInstance()
    {
        return instance;
    }

    /** The authority under which the app's BDSearchSuggestionProvider is registered. */
    public static String getSearchSuggestionAuthority(Context context)
    {
        return context.getPackageName() + ".BDSearchSuggestionProvider";
    }

    public abstract void saveList(CatalogView cv);

    public abstract boolean removeList(CatalogView cv);

    public abstract BookAdapter.ContextMenuCallbacks createMenuHandler(FragmentActivity activity);

    public abstract boolean isLoggedIn();

    public abstract List<CatalogView> getBookshelves();

    public abstract CatalogSource getCatalogSource();

    public abstract void addSearchBar(ViewGroup head, String search);
}
