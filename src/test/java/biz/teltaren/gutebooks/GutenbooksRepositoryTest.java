/*
 * Calls GutenbooksRepository directly and counts the requests the server logs, by method name.
 * This shows which answers are cached, how book lookups fall back and what failed lookups return.
 * Each count is read before the step it measures, because the server and its log outlive a single
 * test.
 */
package biz.teltaren.gutebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.List;

import app.catalog.model.CatalogView;

public class GutenbooksRepositoryTest extends AppTestBase {
    private final GutenbooksRepository repository = new GutenbooksRepository();

    /**
     * Counts entries that start with the method name followed by a question mark, so similar
     * method names are not counted together.
     */
    private static long calls(String method) {
        return server.calls().stream().filter(c -> c.startsWith(method + "?")).count();
    }

    @Test
    public void searchesAreCachedBySubtypeAndOtherViewsByMachineType() {
        long searches = calls("search");
        repository.listBooks(new CatalogView(8).setSubtype("poe"), 0);
        // The same subtype with a different machine type is answered from the search cache.
        repository.listBooks(new CatalogView(8).setSubtype("poe").setMachineType("x"), 0);
        assertEquals(searches + 1, calls("search"));
        repository.listBooks(new CatalogView(8).setSubtype("verne"), 0);
        assertEquals(searches + 2, calls("search"));

        long genres = calls("getWorksForGenre");
        repository.listBooks(new CatalogView(4).setSubtype("Fiction").setMachineType("Fiction"), 0);
        // The same machine type with a different subtype is answered from the genre cache; another
        // page (1) is not.
        repository.listBooks(new CatalogView(4).setSubtype("Novels").setMachineType("Fiction"), 0);
        assertEquals(genres + 1, calls("getWorksForGenre"));
        repository.listBooks(new CatalogView(4).setMachineType("Fiction"), 1);
        assertEquals(genres + 2, calls("getWorksForGenre"));

        // After clearCache the same search goes to the server again.
        GutenbooksRepository.clearCache();
        repository.listBooks(new CatalogView(8).setSubtype("poe"), 0);
        assertEquals(searches + 3, calls("search"));
    }

    @Test
    public void failedAnswersGiveNullButGenreCardsNoBooks() {
        // A failed view listing gives null, while genreBooks gives an empty list.
        assertNull(repository.listBooks(new CatalogView(4).setMachineType("No such genre"), 0));
        assertEquals(List.of(), repository.genreBooks("No such genre", 0));
        assertNull(repository.findBookById("no-such-edition"));
        assertNull(repository.findAuthor("no-such-author"));
        assertNull(repository.findWork("no-such-work"));
    }

    @Test
    public void booksAreLookedUpInTheDatabaseThenAmongLoadedEditionsThenRemotely() {
        long editions = calls("getEdition");
        Edition remote = (Edition) repository.findBookById("carol-eng");
        assertEquals(editions + 1, calls("getEdition"));
        remote.setVolume("carol-eng-2");
        // The volume set on the edition is seen by the next lookup without another getEdition
        // call, so that lookup does not re-fetch it.
        assertEquals("carol-eng-2", ((Edition) repository.findBookById("carol-eng")).getReadId());
        assertEquals(editions + 1, calls("getEdition"));

        Edition loaded = repository.loadEditions("w1").get(0);
        // loadEditions makes its editions findable, so findBookById returns the same object
        // without a request.
        assertSame(loaded, repository.findBookById("pride-eng"));
        assertEquals("w1", loaded.getWorkId());
        assertEquals(editions + 1, calls("getEdition"));
    }

    @Test
    public void opensAreLoggedForWorksOnly() {
        int before = server.openedBooks().size();
        // A null id logs nothing; only w3 reaches the server.
        repository.logOpen(null);
        repository.logOpen("w3");
        assertEquals(List.of("w3"), server.openedBooks().subList(before, server.openedBooks().size()));
    }
}
