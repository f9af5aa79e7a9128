package biz.teltaren.gutebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.api.gutenbooks.model.Work;
import app.catalog.model.Book;
import app.catalog.model.BookApp;
import app.catalog.model.CatalogView;

public class CatalogModelTest extends AppTestBase {
    @Test
    public void bookCoversAndAuthorsText() {
        Work work = new Work();
        work.set("id", "w0");
        work.set("coverUrl", "https://lh3.ggpht.com/cover");
        EBookWork sized = new EBookWork(work);
        assertEquals("https://lh3.ggpht.com/cover=s80", sized.getImageUrlAtSize(80));
        work.set("coverUrl", server.baseUrl() + "covers/w0.png");
        assertEquals(server.baseUrl() + "covers/w0.png", new EBookWork(work).getImageUrlAtSize(80));
        assertEquals("", sized.getAuthorsText());

        Book sketches = new GutenbooksRepository().listBooks(new CatalogView(8).setSubtype("sketches"), 0).get(0);
        assertEquals("Mark Twain, Charles Dickens", sketches.getAuthorsText());
    }

    @Test
    public void genreBooksAreTheGenresWorks() {
        List<String> titles = new ArrayList<>();
        for (Book book : new GutenbooksRepository().genreBooks("Poetry", 0)) {
            titles.add(book.getTitle());
        }
        assertEquals(List.of("The Raven"), titles);
    }

    @Test
    public void searchSuggestionsUseTheRegisteredProvider() {
        String authority = BookApp.getSearchSuggestionAuthority(context());
        assertNotNull(context().getPackageManager().resolveContentProvider(authority, 0));
    }

    @Test
    public void catalogViewsRoundTripAndNameThemselves() {
        CatalogView view = new CatalogView(9).setSubtype("The Raven").setMachineType("w3");
        assertEquals(view, CatalogView.fromIntent(context(), view.addToIntent(new Intent())));
        assertEquals("Similar to The Raven", view.toString());
        assertEquals("Read by eng", new CatalogView(10).setSubtype("eng").toString());
        assertEquals("Starred", new CatalogView(0).toString());
        assertThrows(UnsupportedOperationException.class, () -> new CatalogView(15).setSubtype("mine").toString());

        assertEquals(2, CatalogView.fromIntent(context(), new Intent()).getType());
        new CatalogView(8).setSubtype("poe").saveAsDefault();
        assertEquals(2, CatalogView.fromIntent(context(), new Intent()).getType());
        new CatalogView(1).saveAsDefault();
        assertEquals(1, CatalogView.fromIntent(context(), new Intent()).getType());
    }

    @Test
    public void editionDisplayModeFollowsItsOwnChoiceBeforeThePreference() {
        Edition edition = (Edition) new GutenbooksRepository().findBookById("raven-eng");
        assertTrue(edition.isGraphicsMode());
        prefs().edit().putBoolean("default_to_text_mode", true).commit();
        assertFalse(edition.isGraphicsMode());
        edition.setGraphicsMode(true);
        assertTrue(((Edition) new GutenbooksRepository().findBookById("raven-eng")).isGraphicsMode());
    }

    @Test
    public void idListsJoinAndSplit() {
        assertEquals(List.of("a", "b"), Edition.splitIds(Edition.joinIds(List.of("a", "b"))));
        assertTrue(Edition.splitIds(null).isEmpty());
        assertEquals(null, Edition.joinIds(null));
    }
}
