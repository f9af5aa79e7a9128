/*
 * Robolectric tests that drive CatalogActivity against the catalog server AppTestBase starts. They
 * check what each screen lists, which Intent a tap or menu item starts and what the server is
 * asked. Each test opens a screen through catalog or launch and then polls with waitUntil instead
 * of asserting at once, because listings, covers and author names arrive from background work. The
 * tests show these view types: 0 Starred, 2 Top, 4 Genres, 5 Authors, 11 Downloads. The
 * context-menu ids they use are 1 download, 2 remove download, 3 star, 4 unstar, 5 related books
 * and 6 same author.
 */
package biz.teltaren.gutebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.catalog.model.CatalogActivity;
import app.catalog.model.CatalogView;
import stub.catalog.CatalogServer;

public class CatalogActivityTest extends AppTestBase {
    /**
     * Fills a menu as a long press on the item would, so tests reach its entries by id without a
     * touch gesture. holderAt scrolls first so the item has a bound view to build the menu from.
     */
    private static Menu contextMenu(CatalogActivity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        holderAt(activity, position).itemView.createContextMenu(menu);
        return menu;
    }

    @Test
    public void launchListsTopWorksAsBookCards() {
        // A null view means the launcher intent. catalog returns only once the first page is
        // listed, so the names read below are already there.
        CatalogActivity activity = catalog(null);
        assertEquals("Top", activity.getTitle().toString());
        // the device language (English) chose the languages; works in other languages are left out
        assertEquals(List.of("Pride and Prejudice", "Twenty Thousand Leagues Under the Sea", "The Raven",
                "The Adventures of Tom Sawyer", "The Murders in the Rue Morgue", "A Christmas Carol",
                "Sketches Old and New"), names(activity, R.id.book_name));
        // The author line can bind later than the title, so it is polled until Jane Austen shows,
        // while the title is checked at once.
        RecyclerView.ViewHolder card = holderAt(activity, 0);
        waitUntil(() -> "Jane Austen".equals(((TextView) card.itemView.findViewById(R.id.author_name)).getText().toString()));
        assertEquals("Pride and Prejudice", ((TextView) card.itemView.findViewById(R.id.book_name)).getText().toString());
        // The Raven has no cover: the placeholder shows at once
        ImageView cover = holderAt(activity, 2).itemView.findViewById(R.id.cover_image);
        // getCreatedFromResId proves the drawable came from the placeholder resource and not from
        // a loaded cover.
        assertEquals(R.drawable.default_book_image, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pagedViewsAskForTheNextPageAtTheEnd() throws Exception {
        // a catalog of 45 works: the top view comes as a page of 40 and one of 5
        JSONArray works = new JSONArray();
        // Titles in id order, the order the listing must keep across both pages.
        List<String> titles = new ArrayList<>();
        for (int i = 1; i <= 45; i++) {
            titles.add("Work " + i);
            works.put(new JSONObject().put("id", "w" + i).put("title", "Work " + i).put("authorIds", new JSONArray().put("a1"))
                    .put("genres", new JSONArray()).put("cover", false).put("editions", new JSONArray().put(new JSONObject()
                            .put("id", "e" + i).put("title", "Work " + i).put("language", "eng").put("fileIds", new JSONArray()))));
        }
        // A second server with its own 45-work catalog. pointAtServer points the preferences back
        // at the shared server before the next test.
        CatalogServer large = new CatalogServer(new JSONObject().put("works", works).put("genres", new JSONArray())
                .put("authors", new JSONArray().put(new JSONObject().put("id", "a1").put("name", "Anon")))).start();
        try {
            // Only the API root is redirected. startAsNewProcess then drops the repository's
            // static caches and client, so nothing loaded from the shared server is reused.
            prefs().edit().putString("catalog_api_root", large.apiRootUrl()).commit();
            startAsNewProcess();
            CatalogActivity top = catalog(new CatalogView(2));
            // 45 works arrive as a first page of 40 and a second page of 5.
            assertEquals(40, count(top));
            // Binding the last item of the first page, position 39, triggers the request for the
            // next page.
            holderAt(top, 39);
            waitUntil(() -> count(top) == 45);
            // The server log shows the last five came from a getWorks request with offset 40, not
            // from one larger first request.
            assertTrue(large.calls().stream().anyMatch(c -> c.startsWith("getWorks?") && c.contains("offset=40")));
            assertEquals(titles, names(top, R.id.book_name));

            // so do searches
            CatalogActivity found = launch(CatalogActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "work"));
            // A search over the same data pages the same way: 40 first, then 45 once position 39
            // is bound.
            waitUntil(() -> count(found) == 40);
            holderAt(found, 39);
            waitUntil(() -> count(found) == 45);
            assertTrue(large.calls().stream().anyMatch(c -> c.startsWith("search?") && c.contains("offset=40")));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the second server running
            // for later tests.
            large.stop();
        }
    }

    @Test
    public void everyBookshelfOpensAndSavableOnesBecomeTheDefault() {
        CatalogActivity activity = catalog(null);
        MenuBuilder menu = new MenuBuilder(activity);
        // Inflates the options menu straight into a MenuBuilder, without a toolbar, so the
        // bookshelf submenu can be read item by item.
        activity.onCreateOptionsMenu(menu);
        SubMenu shelves = menu.findItem(R.id.action_bookshelves).getSubMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < shelves.size(); i++) {
            labels.add(shelves.getItem(i).getTitle().toString());
        }
        // The order matters: index 3 below is Downloads.
        assertEquals(List.of("Top", "Genres", "Authors", "Downloads", "Starred", "Recent"), labels);

        // Choosing a shelf starts a new screen carrying the view type, here 11 for Downloads,
        // instead of changing this one.
        menu.performItemAction(shelves.getItem(3), 0);
        Intent opened = nextStarted();
        assertEquals(11, opened.getIntExtra("type", -1));
        CatalogActivity downloads = launch(CatalogActivity.class, opened);
        assertEquals("Downloads", downloads.getTitle().toString());
        // a later start without a type opens the saved default; genres are not saved
        catalog(new CatalogView(4));
        // ACTION_MAIN carries no type, so the saved default decides. Opening Downloads saved it,
        // and the Genres screen opened since then did not replace it.
        CatalogActivity again = launch(CatalogActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals("Downloads", again.getTitle().toString());
    }

    @Test
    public void genresListAsMosaicsAndOpenTheirWorks() throws Exception {
        // Genres is view type 4; its items bind as mosaics with a name view rather than book
        // cards.
        CatalogActivity genres = catalog(new CatalogView(4));
        assertEquals("Genres", genres.getTitle().toString());
        assertEquals(List.of("Fiction", "Adventure", "Poetry", "Mystery", "Drama"), names(genres, R.id.name));
        RecyclerView.ViewHolder mosaic = holderAt(genres, 1);
        // Binding the Adventure mosaic asks the server for that genre's works. The log is polled
        // because the request runs in the background.
        waitUntil(() -> server.calls().stream().anyMatch(c -> c.startsWith("getWorksForGenre?") && c.contains("genreName=Adventure")));
        assertEquals("Adventure", ((TextView) mosaic.itemView.findViewById(R.id.name)).getText().toString());

        mosaic.itemView.performClick();
        Intent opened = nextStarted();
        // a new catalog screen, which Back leaves for the genre list
        assertEquals(CatalogActivity.class.getName(), opened.getComponent().getClassName());
        // The manifest's LAUNCH_MULTIPLE stacks a new instance for each genre opened, so Back
        // returns to the genre list.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, context().getPackageManager().getActivityInfo(opened.getComponent(), 0).launchMode);
        assertEquals(4, opened.getIntExtra("type", -1));
        // machinetype carries the key the works request uses, for a genre its name.
        assertEquals("Adventure", opened.getStringExtra("machinetype"));
        CatalogActivity works = launch(CatalogActivity.class, opened);
        waitUntil(() -> count(works) > 0);
        assertEquals("Adventure", works.getTitle().toString());
        assertEquals(List.of("Twenty Thousand Leagues Under the Sea", "The Adventures of Tom Sawyer"), names(works, R.id.book_name));
    }

    @Test
    public void authorsListAsPersonCardsAndOpenTheirWorks() {
        CatalogActivity authors = catalog(new CatalogView(5));
        assertEquals("Authors", authors.getTitle().toString());
        assertEquals(List.of("Jane Austen", "Jules Verne", "Edgar Allan Poe", "Mark Twain", "Charles Dickens"), names(authors, R.id.name));
        RecyclerView.ViewHolder card = holderAt(authors, 2);
        ImageView portrait = card.itemView.findViewById(R.id.portrait);
        // A nonzero resource id shows the portrait was set from a resource.
        assertTrue(shadowOf(portrait.getDrawable()).getCreatedFromResId() != 0);

        card.itemView.performClick();
        Intent opened = nextStarted();
        assertEquals(5, opened.getIntExtra("type", -1));
        // For an author, machinetype is the author's id, a3 for Poe. The new screen's title is
        // built from the name.
        assertEquals("a3", opened.getStringExtra("machinetype"));
        CatalogActivity works = launch(CatalogActivity.class, opened);
        waitUntil(() -> count(works) > 0);
        assertEquals("By Edgar Allan Poe", works.getTitle().toString());
        assertEquals(List.of("The Raven", "The Murders in the Rue Morgue"), names(works, R.id.book_name));
    }

    @Test
    public void searchListsMatchesAndSavesTheQuery() {
        // A custom search action. The new screen takes its title from the query text.
        Intent search = new Intent("biz.teltaren.gutebooks.SEARCH").putExtra(SearchManager.QUERY, "poe");
        CatalogActivity activity = launch(CatalogActivity.class, search);
        waitUntil(() -> count(activity) > 0);
        assertEquals("poe", activity.getTitle().toString());
        assertEquals(List.of("The Raven", "The Murders in the Rue Morgue"), names(activity, R.id.book_name));

        // Saving the query is checked through the suggestion provider. The prefix po must return
        // poe in SUGGEST_COLUMN_QUERY.
        Uri suggestions = Uri.parse("content://biz.teltaren.gutebooks.BDSearchSuggestionProvider/search_suggest_query");
        waitUntil(() -> {
            // try-with-resources closes the cursor on every poll, including the polls that fail.
            try (Cursor c = context().getContentResolver().query(suggestions, null, " ?", new String[] {"po"}, null)) {
                return c != null && c.moveToFirst() && "poe".equals(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        });
    }

    @Test
    public void workWithOneEditionOpensTheReader() {
        CatalogActivity activity = catalog(null);
        holderAt(activity, 0).itemView.performClick();
        Intent reader = nextStarted();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // Pride and Prejudice has a single edition in the chosen languages, so a tap goes straight
        // to ReaderActivity with that edition's id.
        assertEquals("pride-eng", reader.getStringExtra("bookid"));
        // Opening a book also logs an open of its work, w1, on the server.
        waitUntil(() -> server.openedBooks().contains("w1"));
    }

    @Test
    public void workWithSeveralEditionsOffersAPicker() {
        // With no languages saved every language is shown, so the second work lists two editions
        // and the picker appears.
        prefs().edit().remove("languages").commit();
        CatalogActivity activity = catalog(null);
        holderAt(activity, 1).itemView.performClick();
        // Card 1 is the English edition, as its id in the next line shows.
        editionCards(activity).get(1).performClick();
        assertEquals("leagues-eng", nextStarted().getStringExtra("bookid"));
        // the choice is kept: the next open goes straight to that edition, as does starring it
        holderAt(activity, 1).itemView.performClick();
        // A second tap skips the picker and reuses the kept edition.
        assertEquals("leagues-eng", nextStarted().getStringExtra("bookid"));
        // Starring (id 3) also uses the kept edition without asking again; the success toast
        // confirms it.
        activity.onContextItemSelected(contextMenu(activity, 1).findItem(3));
        waitUntil(() -> context().getString(R.string.added_to_favorites).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void workWithoutEditionsShowsTheFailure() {
        CatalogActivity activity = catalog(null);
        // The language is set after the list has loaded, so when the tapped work's editions are
        // fetched none match. The failure toast follows.
        prefs().edit().putString("languages", "ita").commit();
        holderAt(activity, 0).itemView.performClick();
        // Waits for any toast and then compares its text, so a different toast fails as a clear
        // mismatch instead of a timeout.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context().getString(R.string.edition_load_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuStarsAndUnstarsAndListsTheStarredBooks() {
        CatalogActivity activity = catalog(null);
        Menu menu = contextMenu(activity, 0);
        assertNotNull(menu.findItem(3));
        // No shelf offers related books, so id 5 is absent.
        assertNull(menu.findItem(5)); // no bookshelf offers related books
        activity.onContextItemSelected(menu.findItem(3));
        waitUntil(() -> context().getString(R.string.added_to_favorites).equals(ShadowToast.getTextOfLatestToast()));

        // The Starred shelf lists only the book just starred.
        CatalogActivity starred = catalog(new CatalogView(0));
        assertEquals(List.of("Pride and Prejudice"), names(starred, R.id.book_name));
        Menu starredMenu = contextMenu(starred, 0);
        // On the starred shelf the menu offers id 4. Choosing it unstars the book, and the list
        // becomes empty.
        assertNotNull(starredMenu.findItem(4));
        starred.onContextItemSelected(starredMenu.findItem(4));
        waitUntil(() -> count(starred) == 0);
    }

    @Test
    public void contextMenuDownloadsAndRemovesTheDownload() {
        // Downloads is opened first so its list can be watched updating when a download from
        // another screen finishes.
        CatalogActivity downloads = launch(CatalogActivity.class, new CatalogView(11).addToIntent(new Intent()));
        CatalogActivity activity = catalog(new CatalogView(2));
        // Position 2 on the Top shelf is The Raven; id 1 downloads it.
        activity.onContextItemSelected(contextMenu(activity, 2).findItem(1));
        waitUntil(() -> count(downloads) == 1);
        assertEquals(List.of("The Raven"), names(downloads, R.id.book_name));
        // findEpubPath gives a path once the file is downloaded and null after it is removed.
        assertNotNull(Edition.findEpubPath("raven-eng"));

        Menu menu = contextMenu(downloads, 0);
        // A downloaded book offers no download entry (1), only removal (2).
        assertNull(menu.findItem(1));
        downloads.onContextItemSelected(menu.findItem(2));
        waitUntil(() -> count(downloads) == 0);
        assertNull(Edition.findEpubPath("raven-eng"));
    }

    @Test
    public void contextMenuFindsTheSameAuthor() {
        CatalogActivity activity = catalog(null);
        RecyclerView.ViewHolder raven = holderAt(activity, 2);
        // The author line is polled until bound before the menu is built from that card.
        waitUntil(() -> "Edgar Allan Poe".equals(((TextView) raven.itemView.findViewById(R.id.author_name)).getText().toString()));
        activity.onContextItemSelected(contextMenu(activity, 2).findItem(6));
        Intent opened = nextStarted();
        assertEquals(5, opened.getIntExtra("type", -1));
        // With a single author, id 6 opens that author's works directly.
        assertEquals("a3", opened.getStringExtra("machinetype"));

        // two authors: a chooser names both
        RecyclerView.ViewHolder sketches = holderAt(activity, 6);
        // Two authors are joined with a comma on the card.
        waitUntil(() -> "Mark Twain, Charles Dickens".equals(((TextView) sketches.itemView.findViewById(R.id.author_name)).getText().toString()));
        activity.onContextItemSelected(contextMenu(activity, 6).findItem(6));
        // With two authors a dialog chooser opens instead of a new screen; it is the latest dialog
        // shown.
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // The chooser lists the authors in the card's order, Charles Dickens second.
        assertEquals("Charles Dickens", chooser.getListView().getAdapter().getItem(1));
    }

    @Test
    public void headerCarriesTheAd() {
        CatalogActivity activity = catalog(null);
        // The ad is the first child of the list's parent, above the listings.
        ViewGroup header = (ViewGroup) listings(activity).getParent();
        assertTrue(header.getChildAt(0) instanceof AdView);
        assertEquals(R.id.admob_view, header.getChildAt(0).getId());
    }
}
