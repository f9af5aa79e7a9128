/*
 * Shows one catalog view on screen. onCreate gets the app's menu handler and registers a local
 * receiver for two notification actions, one of them the action that Book.sendStarNotification
 * broadcasts. It then runs showCatalog, which reads the view from the intent, saves it as the
 * default and builds the list with a BookAdapter. Taps on genres, authors and lists, choices from
 * the context menu and bookshelf entries all go through openView, which starts a new
 * CatalogActivity for the chosen view. The receiver resets the adapter so the list reloads from
 * page 0, and onDestroy unregisters it.
 */
package app.catalog.model;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.teltaren.catalogbase.support.GridAutofitLayoutManager;

import java.util.List;

/**
 * The catalog screen, where the app starts: one catalog view, from the launching intent or the
 * saved default, listed by a BookAdapter, with the bookshelves, search and settings in its menu.
 */
public class CatalogActivity extends BaseActivity
{
    private CatalogView catalogView;
    private BookAdapter adapter;
    private BookAdapter.ContextMenuCallbacks menuHandler;

    /**
     * adapter is assigned in showCatalog, which onCreate runs right after registering this
     * receiver.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            adapter.reset();
        }
    };

    private final BookAdapter.ItemEventListener itemListener = new BookAdapter.ItemEventListener() {
        @Override
        public boolean onItemLongClick(Object item, Bundle extras)
        {
            // A genre opens as a type-4 view with its slug as machine type. The non-null machine
            // type makes BookAdapter list the genre's books rather than genres.
            if (item instanceof Genre) {
                Genre genre = (Genre) item;
                openView(new CatalogView(4).setSubtype(genre.getName()).setMachineType(genre.getSlug()));
                return true;
            }
            if (item instanceof Person) {
                // An author opens as a type-5 view with the author id as machine type, so the new
                // screen lists that author's books, not authors.
                Person author = (Person) item;
                openView(new CatalogView(5).setSubtype(author.getName()).setMachineType(author.getId()));
                return true;
            }
            if (item instanceof BookList) {
                openView(((BookList) item).toView());
                return true;
            }
            // Books and any other items are left to the caller.
            return false;
        }

        @Override
        public void onCreateItemMenu(ContextMenu menu, Object item, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuHandler.buildContextMenu(menu, item, menuInfo);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        menuHandler = BookApp.getInstance().createMenuHandler(this);
        // Views chosen from the context menu open on new screens, just as tapped items do.
        menuHandler.setItemSelectedListener(this::openView);
        IntentFilter filter = new IntentFilter("biz.teltaren.librivox.STAR_NOTIFICATION");
        filter.addAction("biz.teltaren.librivox.DOWNLOAD_NOTIFICATION");
        // Registered before showCatalog.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
        showCatalog();
    }

    private void showCatalog()
    {
        catalogView = CatalogView.fromIntent(this, getIntent());
        // Each view shown becomes the saved default.
        catalogView.saveAsDefault();
        setTitle(catalogView.toString());

        // Inflated with no parent, because it becomes the whole content view below.
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.catalog_details, null);
        RecyclerView listings = header.findViewById(R.id.listings);
        // The grid's column size comes from the triple_module dimension.
        listings.setLayoutManager(new GridAutofitLayoutManager(this, getResources().getDimensionPixelSize(R.dimen.triple_module)));
        adapter = new BookAdapter(BookApp.getInstance().getCatalogSource(), catalogView, this, header, itemListener);
        listings.setAdapter(adapter);
        // Only type-8 views put their subtype into the search bar; every other view passes null.
        BookApp.getInstance().addSearchBar(header, catalogView.getType() == 8 ? catalogView.getSubtype() : null);
        setContentView(header);
    }

    /** Opens a catalog view on a screen of its own. */
    void openView(CatalogView view)
    {
        // The new instance's showCatalog reads its view back from this intent through
        // CatalogView.fromIntent.
        startActivity(view.addToIntent(new Intent(this, CatalogActivity.class)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.catalog, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the search view to this activity's searchable configuration, so a submitted query
        // arrives as an ACTION_SEARCH intent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        SubMenu shelves = menu.findItem(R.id.action_bookshelves).getSubMenu();
        List<CatalogView> bookshelves = BookApp.getInstance().getBookshelves();
        for (CatalogView shelf : bookshelves) {
            // Each bookshelf item gets its own listener, which captures that shelf's view.
            shelves.add(shelf.toString()).setOnMenuItemClickListener(item -> {
                openView(shelf);
                return true;
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_settings) {
            // Opens the settings screen by class name, so this module needs no reference to that
            // class at compile time.
            startActivity(new Intent().setClassName(this, "biz.teltaren.gutebooks.SettingsActivity"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu handler handles every context menu selection.
        return menuHandler.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering stops broadcasts from reaching an adapter whose activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }
}
