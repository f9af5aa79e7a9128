package biz.teltaren.gutebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.catalog.model.Book;
import app.catalog.model.CatalogView;
import app.catalog.model.Genre;
import app.catalog.model.Person;

public class GutenbooksRepositoryTest extends AppTestBase {
    private final GutenbooksRepository repository = new GutenbooksRepository();

    private static long calls(String method) {
        return server.calls().stream().filter(c -> c.startsWith(method + "?")).count();
    }

    private static String lastCall(String method) {
        List<String> calls = server.calls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).startsWith(method + "?")) {
                return calls.get(i);
            }
        }
        return null;
    }

    private static List<String> titles(List<? extends Book> books) {
        List<String> titles = new ArrayList<>();
        for (Book book : books) {
            titles.add(book.getTitle());
        }
        return titles;
    }

    @Test
    public void searchesAreCachedBySubtypeAndOtherViewsByMachineType() {
        long searches = calls("search");
        repository.listBooks(new CatalogView(8).setSubtype("poe"), 0);
        repository.listBooks(new CatalogView(8).setSubtype("poe").setMachineType("x"), 0);
        assertEquals(searches + 1, calls("search"));
        repository.listBooks(new CatalogView(8).setSubtype("verne"), 0);
        assertEquals(searches + 2, calls("search"));

        long genres = calls("getWorksForGenre");
        repository.listBooks(new CatalogView(4).setSubtype("Fiction").setMachineType("Fiction"), 0);
        repository.listBooks(new CatalogView(4).setSubtype("Novels").setMachineType("Fiction"), 0);
        assertEquals(genres + 1, calls("getWorksForGenre"));
        repository.listBooks(new CatalogView(4).setMachineType("Fiction"), 1);
        assertEquals(genres + 2, calls("getWorksForGenre"));

        GutenbooksRepository.clearCache();
        repository.listBooks(new CatalogView(8).setSubtype("poe"), 0);
        assertEquals(searches + 3, calls("search"));
    }

    @Test
    public void onlyRemoteTypesHaveLaterPages() {
        long authorWorks = calls("getWorksForAuthor");
        assertTrue(repository.listBooks(new CatalogView(5).setMachineType("a3"), 1).isEmpty());
        assertTrue(repository.listBooks(new CatalogView(8).setSubtype("poe"), 1).isEmpty());
        assertEquals(authorWorks, calls("getWorksForAuthor"));
        assertEquals(2, repository.listBooks(new CatalogView(5).setMachineType("a3"), 0).size());

        assertTrue(repository.listBooks(new CatalogView(2), 1).isEmpty());
        assertTrue(lastCall("getWorks").contains("limit=40") && lastCall("getWorks").contains("offset=1"));
    }

    @Test
    public void theLanguagesPreferenceGoesWithEachRequest() {
        prefs().edit().putString("languages", "'ger','fre'").commit();
        assertEquals(List.of("Twenty Thousand Leagues Under the Sea", "Faust", "Around the World in Eighty Days"),
                titles(repository.listBooks(new CatalogView(2), 0)));
        assertTrue(lastCall("getWorks").contains("languages=ger&languages=fre"));
        List<String> genres = new ArrayList<>();
        for (Genre genre : repository.listGenres("", 0)) {
            genres.add(genre.getName());
        }
        assertEquals(List.of("Fiction", "Adventure", "Poetry", "Drama"), genres);

        prefs().edit().remove("languages").commit();
        GutenbooksRepository.clearCache();
        assertEquals(9, repository.listBooks(new CatalogView(2), 0).size());
        assertTrue(!lastCall("getWorks").contains("languages="));
    }

    @Test
    public void failedAnswersGiveNull() {
        assertNull(repository.listBooks(new CatalogView(4).setMachineType("No such genre"), 0));
        assertNull(repository.findBookById("no-such-edition"));
        assertNull(repository.findAuthor("no-such-author"));
        assertNull(repository.findBook("no-such-work"));
    }

    @Test
    public void booksAreLookedUpInTheDatabaseThenAmongLoadedEditionsThenRemotely() {
        long editions = calls("getEdition");
        Edition remote = (Edition) repository.findBookById("carol-eng");
        assertEquals(editions + 1, calls("getEdition"));
        remote.setVolume("carol-eng-2");
        assertEquals("carol-eng-2", ((Edition) repository.findBookById("carol-eng")).getReadId());
        assertEquals(editions + 1, calls("getEdition"));

        Edition loaded = repository.loadBookList("w1").get(0);
        assertSame(loaded, repository.findBookById("pride-eng"));
        assertEquals("w1", loaded.getWorkId());
        assertEquals(editions + 1, calls("getEdition"));
    }

    @Test
    public void authorSearchMatchesNamesInTheChosenLanguages() {
        List<Person> authors = repository.searchAuthors("ja", 0);
        assertEquals(1, authors.size());
        assertEquals("Jane Austen", authors.get(0).getName());
        prefs().edit().putString("languages", "ger").commit();
        assertTrue(repository.searchAuthors("e", 1).isEmpty());
        assertEquals("Johann Wolfgang von Goethe", repository.searchAuthors("e", 0).get(0).getName());
    }

    @Test
    public void opensAreLoggedForWorksOnly() {
        int before = server.openedBooks().size();
        repository.logOpen(null);
        repository.logOpen("w3");
        assertEquals(List.of("w3"), server.openedBooks().subList(before, server.openedBooks().size()));
    }
}
