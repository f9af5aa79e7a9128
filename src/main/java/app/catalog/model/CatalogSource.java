package app.catalog.model;

import java.util.Collections;
import java.util.List;

/**
 * Where a catalog screen gets its books, authors, genres and lists.
 */
public interface CatalogSource
{
    List<? extends Book> listBooks(CatalogView view, int page);

    List<? extends Book> listCatalogBooks(CatalogView view);

    List<? extends Book> listBooksByAuthor(String authorId, int page);

    Book findBookById(String bookId);

    List<BookList> listBooksIn(CatalogView view, String bookId, int page);

    List<Person> listAuthors(String s, int i);

    List<Person> searchAuthors(String term, int page);

    List<Genre> listGenres(String term, int page);

    /** Whether the view's books come in pages, so that the list asks for more at its end. */
    boolean needsRemote(CatalogView view);

    /** The books of one book list. */
    default List<? extends Book> listBooks(String listId)
    {
        return listCatalogBooks(new CatalogView(15).setMachineType(listId));
    }

    /** One page of a genre's works: the genre view, type 4, with the slug as machine type; empty, never null, when they can't be had. */
    default List<? extends Book> genreBooks(String slug, int page)
    {
        List<? extends Book> books = listBooks(new CatalogView(4).setMachineType(slug), page);
        return books != null ? books : Collections.emptyList();
    }
}
