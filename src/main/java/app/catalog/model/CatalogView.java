/*
 * Describes one catalog listing as an integer type plus optional subtype and machine-type strings,
 * and all three take part in equality and hashing. fromIntent rebuilds a view either from a search
 * intent or from extras written by addToIntent, falling back to a stored default type.
 * saveAsDefault stores that default for a fixed set of types. getKind groups the types into four
 * kinds, and toString builds a display title from resources.
 */
package app.catalog.model;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;

import java.io.Serializable;
import java.util.Objects;

public class CatalogView implements Serializable {

    private static final long serialVersionUID = 1L;
    // view types that may be remembered as the default catalog view
    private static final Integer[] savableTypes =
        {0,
            1,
            2,
            3,
            6,
            7,
            11};

    private final int type;
    private String subtype;
    private String machineType;

    private static boolean equalsNullable(String string1, String string2)
    {
        return string1 == null ? string2 == null : string1.equals(string2);
    }

    public static CatalogView fromIntent(Context context, Intent intent)
    {
        // Either search action produces type 8 with the raw query as subtype, skipping the type
        // extras, and records the query in the recent search suggestions.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) || "biz.teltaren.gutebooks.SEARCH".equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            CatalogView catalogView = new CatalogView(8);
            catalogView.setSubtype(query);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, BookApp.getSearchSuggestionAuthority(context), 1);
            suggestions.saveRecentQuery(query, null);
            return catalogView;
        }
        // -1 marks an absent type extra. Subtype and machine type stay null when their extras are
        // absent.
        int type = intent.getIntExtra("type", -1);
        String subtype = intent.getStringExtra("subtype");
        String machineType = intent.getStringExtra("machinetype");
        if (type == -1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored default is the value saveAsDefault writes; when nothing is saved, type 2
            // is used.
            type = prefs.getInt("defaultCatalogDetailsView", 2);
        }
        CatalogView catalogView = new CatalogView(type);
        catalogView.setSubtype(subtype);
        catalogView.setMachineType(machineType);
        return catalogView;
    }

    public CatalogView(int type)
    {
        this.type = type;
    }

    public String getMachineType()
    {
        return machineType;
    }

    public String getSubtype()
    {
        return subtype;
    }

    public int getType()
    {
        return type;
    }

    @Override
    public boolean equals(Object other)
    {
        // instanceof also rejects null.
        if (!(other instanceof CatalogView)) {
            return false;
        }
        CatalogView otherView = (CatalogView) other;
        if (type != otherView.getType()) {
            return false;
        }
        // equalsNullable treats two nulls as equal, so views built without a subtype still match
        // each other.
        if (!equalsNullable(subtype, otherView.getSubtype())) {
            return false;
        }
        if (!equalsNullable(machineType, otherView.getMachineType())) {
            return false;
        }
        return true;
    }

    public Kind getKind()
    {
        // Only 13 to 17 map to non-book kinds; every other value, including negative ones, is
        // treated as a book.
        switch (type) {
            case 13:
            case 14:
                return Kind.Person;
            case 15:
            case 16:
                return Kind.Collection;
            case 17:
                return Kind.Genre;
            default:
                return Kind.Book;
        }
    }

    public void saveAsDefault() {
        // Each Integer is unboxed for the comparison. A type not in the list, such as 8, leaves
        // preferences untouched, and the application instance is used because no context is
        // passed.
        for (int type : savableTypes) {
            if (type == this.type) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BookApp.getInstance()).edit();
                editor.putInt("defaultCatalogDetailsView", this.type);
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously.
                editor.apply();
                break;
            }
        }
    }

    public Intent addToIntent(Intent intent)
    {
        // The keys match those read in fromIntent, so a view round-trips through an intent; null
        // strings go in as null extras and come back as null.
        intent.putExtra("type", type);
        intent.putExtra("subtype", subtype);
        intent.putExtra("machinetype", machineType);
        return intent;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return Objects.hash(type, subtype, machineType);
    }

    /**
     * The setters return this so they can chain after the constructor, as fromIntent does.
     */
    public CatalogView setMachineType(String machineType)
    {
        this.machineType = machineType;
        return this;
    }

    public CatalogView setSubtype(String subtype)
    {
        this.subtype = subtype;
        return this;
    }

    @Override
    public String toString()
    {
        Context context = BookApp.getInstance();
        // The title for type 2 depends on the login state at call time, so the same view can
        // render differently.
        if (type == 2) {
            if (((BookApp)context.getApplicationContext()).isLoggedIn()) {
                return context.getResources().getString(R.string.top_free);
            }
            return context.getResources().getString(R.string.top);
        }
        // With a subtype, types 4 and above get titles built from it, while 6, 7, 11, 13 and 14
        // still use the array entry. A type such as 15 with a subtype reaches the default branch
        // and throws.
        if (type >= 4 && subtype != null) {
            switch (type) {
                case 4:
                case 8:
                case 12:
                    return subtype;
                case 5:
                    return context.getResources().getString(R.string.by, subtype);
                case 6:
                case 7:
                case 11:
                case 13:
                case 14:
                    return context.getResources().getStringArray(ViewTypeIds.view_types)[type];
                case 9:
                    return context.getResources().getString(R.string.similar_to, subtype);
                case 10:
                    return context.getResources().getString(R.string.read_by, subtype);
                default:
                    throw new UnsupportedOperationException("Unknown type: " + type);
            }
        }
        // Types below 4, and any type without a subtype, index the view_types array directly by
        // type, so the array needs an entry at each such index.
        return context.getResources().getStringArray(ViewTypeIds.view_types)[type];
    }

    public enum Kind {Book, Person, Collection, Genre}
}
