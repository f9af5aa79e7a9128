/*
 * Serves the app's catalog by answering CatalogSource queries from three places. Downloaded,
 * recent and starred editions come from the local BookDatabase, everything else from a remote
 * catalog API reached through one lazily built client, and results are kept in static in-memory
 * caches shared by every instance. listBooks picks a source by the view's type and fetches a page
 * of 40 works. It then gathers the author ids not yet in authorsById, loads them in one batch with
 * loadAuthors, and only after that resolves each work's authors. findAuthor and findWork look in
 * memory, then the database, then the API, while findBookById checks the database before memory;
 * each keeps what it fetches. A failed request is logged and yields null, and nothing is cached
 * for it, so the next call tries again.
 */
package biz.teltaren.gutebooks;

import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.collection.LruCache;

import biz.teltaren.catalogbase.support.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import app.api.gutenbooks.GutenbooksApi;
import app.api.gutenbooks.model.Author;
import app.api.gutenbooks.model.AuthorCollection;
import app.api.gutenbooks.model.EditionCollection;
import app.api.gutenbooks.model.EditionItem;
import app.api.gutenbooks.model.GenreCollection;
import app.api.gutenbooks.model.GenreItem;
import app.api.gutenbooks.model.Work;
import app.api.gutenbooks.model.WorkCollection;
import app.catalog.model.Book;
import app.catalog.model.BookApp;
import app.catalog.model.BookList;
import app.catalog.model.CatalogSource;
import app.catalog.model.CatalogView;
import app.catalog.model.Genre;
import app.catalog.model.Person;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GutenbooksRepository implements CatalogSource {

	/**
	 * Shared by all instances and assigned on the first getApiClient call; every request method
	 * goes through that getter rather than reading this field.
	 */
	private static GutenbooksApi apiClient;
	/**
	 * Holds up to 32 result lists, since a plain LruCache counts each entry as 1. Keys look like
	 * "4:<machine type>:1", "authors<term>:<page>" or "genres<term>:<page>".
	 */
	private static final LruCache<String, Object> cache  = new LruCache<>(32);
	/**
	 * Editions built by loadEditions, by edition id; findBookById reads it after the database.
	 * This class only adds to it, and clearCache leaves it alone.
	 */
	private static final Map<String, Book> editionsById = new HashMap<>();
	/**
	 * Works built by listBooks, by work id, so findWork can return one without a database or
	 * network lookup.
	 */
	private static final Map<String, EBookWork> worksById = new HashMap<>();
	/**
	 * Authors by id, filled by loadAuthors and findAuthor; an id found here is never requested
	 * again by listBooks or loadEditions.
	 */
	private static final Map<String, Person> authorsById = new HashMap<>();

	/**
	 * Makes the next listBooks, searchAuthors or listGenres call refetch; the three id maps keep
	 * their entries.
	 */
	static void clearCache() {
		cache.evictAll();
	}

	/**
	 * Built once on first use and then reused, with the root URL of the "catalog_api_root" setting
	 * (by default the public catalog). The same request initializer applies to every request it
	 * sends.
	 */
	private GutenbooksApi getApiClient() {
		// The root URL is read only here, so changing the setting later doesn't affect a client
		// already built.
		if (apiClient == null) {
			apiClient = new GutenbooksApi.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
					.setRootUrl(PreferenceManager.getDefaultSharedPreferences(BookApp.getInstance())
							.getString("catalog_api_root", "https://catalog-api.example/_ah/api/"))
					.setGoogleRequestInitializer(request -> request.setDisableGZipContent(true))
					.build();
		}
		return apiClient;
	}

	/**
	 * Takes known authors from authorsById and fetches the rest in one getAuthors request, storing
	 * each fetched one in the map. Cached authors come first, so for ["a", "b"] with only "b"
	 * cached the result is [b, a]. An empty response returns only the cached ones; an IOException
	 * returns null.
	 */
	private List<Person> loadAuthors(List<String> authorIds) {
		List<Person> authors =  new ArrayList<>(authorIds.size());
		// A set, so an id repeated in the input is requested only once.
		Set<String> loadIds = new HashSet<>(authorIds.size());
		for (String id : authorIds) {
			if (authorsById.containsKey(id)) {
				authors.add(authorsById.get(id));
			} else {
				loadIds.add(id);
			}
		}
		if (loadIds.isEmpty()) {
			return authors;
		}
		try {
			final GutenbooksApi apiClient = getApiClient();
			final GutenbooksApi.AuthorsRequest request = apiClient.getAuthors(new ArrayList<>(loadIds));
			final AuthorCollection items = request.execute();
			final List<Author> results = items.getItems();

			if (results == null) {
				Log.logWarning("GuteBooks", "Null response to request for authors " + authorIds);
				return authors;
			}
			for (Author author : results) {
				Person p = new Person(author.getName(), author.getId());
				authors.add(p);
				// Stored so later calls, and findAuthor, reuse it instead of sending another
				// request.
				authorsById.put(author.getId(), p);
			}
			return authors;
		} catch (IOException e) {
			Log.logException("Unexpected exception", e);
		}
		return null;
	}

	/**
	 * Type 11 reads queryDownloads, type 1 queryRecentEditions, and any other type (0 when called
	 * from listBooks) queryStarredEditions. Each cursor row becomes an Edition, and the database
	 * is closed in finally even if a query or row conversion throws.
	 */
	private List<? extends Book> loadLocalWorks(int type) {
		BookDatabase db = new BookDatabase(BookApp.getInstance());
		db.open();

		List<Book> result = new ArrayList<>();
		try {
			Cursor c;
			if (type == 11) {
				c = db.queryDownloads();
			} else if (type == 1) {
				c = db.queryRecentEditions();
			} else {
				c = db.queryStarredEditions();
			}
			// On an empty cursor moveToFirst leaves it after the last row, so the loop never runs
			// and the list stays empty.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Edition work = new Edition(c);
				result.add(work);
				c.moveToNext();
			}
			c.close();
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * Types 11, 0 and 1 come from the local database and bypass the cache. Type 100 lists the
	 * editions of the work whose id is the view's machine type. Every other type becomes a works
	 * request of 40 per page at offset page * 40, so page 2 starts at 80, and its result is cached
	 * per type, key and page.
	 */
	@Override
	public List<? extends Book> listBooks(CatalogView view, int page) {
		// For any type other than 2, 3, 4, 6 and 8, only page 0 gets past here. Later pages return an
		// empty list.
		if (page > 0 && !needsRemote(view)) {
			return Collections.emptyList();
		}

		int type = view.getType();
		// Local lists are reread on every call because they never enter the cache.
		if (type == 11 || type == 0 || type == 1) {
			return loadLocalWorks(type);
		}

		final String cacheKey;

		// Search views key on the subtype, which is the query text passed to search below: subtype
		// "poe" on page 1 gives "8:poe:1". Other types key on the machine type.
		if (view.getType() == 8) {
			cacheKey = view.getType() + ":" + view.getSubtype() + ":" + page;
		} else {
			cacheKey = view.getType() + ":" + view.getMachineType() + ":" + page;
		}
		final Object obj = cache.get(cacheKey);
		if (obj != null) {
			// The cast is unchecked; every value stored under these type-prefixed keys is a list
			// of books.
			return (List<? extends Book>) obj;
		}

		// A null from loadEditions means the request failed; it isn't cached, so the next call
		// retries.
		if (view.getType() == 100) {
			List<? extends Book> books = loadEditions(view.getMachineType());
			if (books != null) {
				cache.put(cacheKey, books);
			}
			return books;
		}

		try {
			List<Work> items;
			if (view.getType() == 4) {
				final GutenbooksApi apiClient = getApiClient();
				final GutenbooksApi.GenreWorksRequest request = apiClient.getWorksForGenre(view.getMachineType(), 40, page * 40);
				request.setLanguages(getLanguagePrefs());
				final WorkCollection worksResponse = request.execute();
				items = worksResponse.getItems();
			} else if (view.getType() == 8) {
				final GutenbooksApi apiClient = getApiClient();
				final GutenbooksApi.SearchRequest searchRequest = apiClient.search(view.getSubtype(), 40, page * 40);
				searchRequest.setLanguages(getLanguagePrefs());
				final WorkCollection worksResponse = searchRequest.execute();
				items = worksResponse.getItems();
			} else if (view.getType() == 5) {
				final GutenbooksApi apiClient = getApiClient();
				final GutenbooksApi.AuthorWorksRequest request = apiClient.getWorksForAuthor(view.getMachineType());
				request.setLanguages(getLanguagePrefs());
				final WorkCollection worksResponse = request.execute();
				items = worksResponse.getItems();
			} else {
				final GutenbooksApi apiClient = getApiClient();
				final GutenbooksApi.WorksRequest request = apiClient.getWorks(40, page * 40);
				request.setLanguages(getLanguagePrefs());
				final WorkCollection worksResponse = request.execute();
				items = worksResponse.getItems();
			}
			// An empty response becomes an empty list, which is cached like any other result.
			if (items == null) {
				items = new ArrayList<>();
			}
			List<Book> result = new ArrayList<>(items.size());
			List<String> authorIds = new ArrayList<>();
			for (Work work : items) {
				final EBookWork eBookWork = new EBookWork(work);
				// Registering each work lets findWork return it later without a database or API
				// lookup.
				worksById.put(work.getId(), eBookWork);
				result.add(eBookWork);
				if (work.getAuthorIds() != null) {
					for (String authorId : work.getAuthorIds()) {
						// Skips authors already known and ids already queued, so each missing
						// author is requested at most once per page.
						if (!authorsById.containsKey(authorId) && !authorIds.contains(authorId)) {
							authorIds.add(authorId);
						}
					}
				}
			}
			// "Poor man's join"
			if (!authorIds.isEmpty()) {
				// Called for its side effect of filling authorsById before resolveAuthors runs
				// below; the returned list isn't used.
				loadAuthors(authorIds);
			}
			for (Book b : result) {
				((EBookWork) b).resolveAuthors(this);
			}
			// Cached only after authors are resolved, so a cache hit returns works in the same
			// state as a fresh load.
			cache.put(cacheKey, result);
			return result;
		} catch (IOException e) {
			Log.logException("Unexpected exception", e);
		}
		return null;
	}

	@Override
	public List<? extends Book> listCatalogBooks(CatalogView view) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public List<? extends Book> listBooksByAuthor(String authorId, int page) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Book findBookById(String bookId) {
		// Lookup order is the local database, then editions seen by loadEditions, then the API.
		// The cursor and database are closed in finally, even when returning from inside the try.
		BookDatabase db = new BookDatabase(BookApp.getInstance());
		db.open();
		Edition edition;
		Cursor c = db.findEdition(bookId);
		try {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				edition = new Edition(c);
				return edition;
			}
		} finally {
			c.close();
			db.close();
		}
		if (editionsById.containsKey(bookId)) {
			return editionsById.get(bookId);
		}
		try {
			// Built with null as the second argument, where loadEditions passes the work id. The
			// edition is written to the local database, so the next lookup for this id stops at
			// the first step.
			edition = new Edition(getApiClient().getEdition(bookId).execute(), null);
			edition.saveToDatabase();
			return edition;
		} catch (IOException e) {
			Log.logException("Unexpected exception", e);
		}
		return null;
	}

	@Override
	public List<BookList> listBooksIn(CatalogView view, String bookId, int page) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public List<Person> listAuthors(String s, int i) {
		return null;
	}

	/**
	 * Searches authors by term, 40 per page at offset page * 40, caching under keys such as
	 * "authorspoe:0". Unlike loadAuthors, results are not added to authorsById.
	 */
	@Override
	public List<Person> searchAuthors(String term, int page) {
		final String cacheKey = "authors" + term + ":" + page;
		final Object obj = cache.get(cacheKey);
		if (obj != null) {
			return (List<Person>) obj;
		}
		try {
			final GutenbooksApi.AuthorSearchRequest request = getApiClient().findAuthors(term, 40, page * 40);
			request.setLanguages(getLanguagePrefs());
			final AuthorCollection items = request.execute();
			List<Author> receivedAuthors = items.getItems();
			// An empty response becomes an empty list, which is still cached.
			if (receivedAuthors == null) {
				receivedAuthors = new ArrayList<>();
			}
			List<Person> result = new ArrayList<>();
			for (Author a : receivedAuthors) {
				result.add(new Person(a.getName(), a.getId()));
			}
			cache.put(cacheKey, result);
			return result;
		} catch (IOException e) {
			Log.logException("Unexpected exception", e);
		}
		return null;
	}

	/**
	 * Same paging and caching as searchAuthors, with a "genres" key prefix; each Genre receives
	 * the item's name for both constructor arguments.
	 */
	@Override
	public List<Genre> listGenres(String term, int page) {
		final String cacheKey = "genres" + term + ":" + page;
		final Object obj = cache.get(cacheKey);
		if (obj != null) {
			return (List<Genre>) obj;
		}
		try {
			final GutenbooksApi.GenreSearchRequest request = getApiClient().getGenres(term, 40, page * 40);
			request.setLanguages(getLanguagePrefs());
			final GenreCollection items = request.execute();
			List<GenreItem> receivedGenres = items.getItems();
			if (receivedGenres == null) {
				receivedGenres = new ArrayList<>();
			}
			List<Genre> result = new ArrayList<>();
			for (GenreItem g : receivedGenres) {
				result.add(new Genre(g.getName(), g.getName()));
			}
			cache.put(cacheKey, result);
			return result;
		} catch (IOException e) {
			Log.logException("Unexpected exception", e);
		}
		return null;
	}

	/**
	 * A hit from the database or the API is stored in authorsById so the next call stops at the
	 * first check. Returns null if the API gives no author or the request fails.
	 */
	Person findAuthor(String authorId) {
		if (authorsById.containsKey(authorId)) {
			return authorsById.get(authorId);
		}
		final BookApp app = BookApp.getInstance();
		final BookDatabase db = new BookDatabase(app);
		db.open();
		try {
			final String name = db.getAuthorName(authorId);
			if (name != null) {
				Person author = new Person(name, authorId);
				authorsById.put(authorId, author);
				return author;
			}
		} finally {
			db.close();
		}
		try {
			final Author author = getApiClient().getAuthor(authorId).execute();
			if (author == null) {
				Log.logWarning("GuteBooks", "Error loading author: " + authorId);
				return null;
			}
			final Person p = new Person(author.getName(), author.getId());
			authorsById.put(authorId, p);
			return p;
		} catch (IOException e) {
			Log.logException("Unexpected exception", e);
		}
		return null;
	}

	/**
	 * Fetches every edition of a work, filtered by the language setting, and registers each in
	 * editionsById. It then batch-loads unknown authors and resolves each edition's authors.
	 * Returns null on IOException; listBooks caches only a non-null result under the type-100 key.
	 */
	List<Edition> loadEditions(String workId) {
		try {
			final EditionCollection items;
			final GutenbooksApi apiClient = getApiClient();
			final GutenbooksApi.EditionsRequest editions = apiClient.getEditions(workId);
			editions.setLanguages(getLanguagePrefs());
			items = editions.execute();
			List<EditionItem> editions2 = items.getItems();
			if (editions2 == null) {
				editions2 = new ArrayList<>();
			}
			List<Edition> result = new ArrayList<>(editions2.size());
			List<String> authorIds = new ArrayList<>();
			for (EditionItem e : editions2) {
				// Each edition is built with the requested work id.
				final Edition edition = new Edition(e, workId);
				result.add(edition);
				editionsById.put(e.getId(), edition);
				List<String> authorsIds = e.getAuthorIds();
				if (authorsIds != null) {
					for (String authorId : authorsIds) {
						if (!authorsById.containsKey(authorId) && !authorIds.contains(authorId)) {
							// Skips known and already-queued ids so each missing author is
							// requested once.
							authorIds.add(authorId);
						}
					}
				}
			}
			// "Poor man's join"
			if (!authorIds.isEmpty()) {
				loadAuthors(authorIds);
			}
			for (Edition b : result) {
				b.resolveAuthors(this);
			}
			return result;
		} catch (IOException e) {
			Log.logException("Unexpected exception", e);
		}
		return null;
	}

	/**
	 * Returns null when no "languages" value is saved, otherwise one entry per quoted language
	 * code.
	 */
	private List<String> getLanguagePrefs() {
		String languagePref = PreferenceManager.getDefaultSharedPreferences(BookApp.getInstance()).getString("languages", null);
		if (languagePref != null) {
			// Strip the outer single quotes, split on quoted commas
			languagePref = languagePref.replaceAll("^'", "").replaceAll("'$", "");
			// For "'en','fr'" the end quotes are removed, giving "en','fr", and splitting on "','"
			// gives ["en", "fr"].
			return Arrays.asList(languagePref.split("','"));
		}
		return null;
	}

	/**
	 * Checks worksById, then the local database, then the API, saving a fetched work with
	 * saveWork. A database hit is returned without being added to worksById. The cursor and
	 * database close in finally even when returning from inside the try.
	 */
	EBookWork findWork(String workId) {
		if (worksById.containsKey(workId)) {
			return worksById.get(workId);
		}
		final BookDatabase db = new BookDatabase(BookApp.getInstance());
		db.open();
		EBookWork book;
		Cursor c = db.findWork(workId);
		try {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				book = new EBookWork(c);
				return book;
			}
		} finally {
			c.close();
			db.close();
		}
		try {
			Work w = getApiClient().getWork(workId).execute();
			book = new EBookWork(w);
			book.saveWork();
			return book;
		} catch (IOException e) {
			Log.logException("Unexpected exception", e);
		}
		return null;
	}

	/**
	 * Sends a postLdck request for the work. A null id is logged and nothing is sent, and a failed
	 * request is only logged.
	 */
	void logOpen(String workId) {
		if (workId == null) {
			Log.logMessage("Can not log open for null work.");
			return;
		}
		try {
			getApiClient().postLdck(workId).execute();
		} catch (IOException e) {
			Log.logException("Unexpected exception", e);
		}
	}

	/**
	 * Types 5 and 100 also fetch remotely but aren't listed here, so listBooks returns their whole
	 * result at page 0 and nothing on later pages.
	 */
	public boolean needsRemote(CatalogView view) {
		int type = view.getType();
		return type == 2 || type == 3 || type == 4 || type == 6 || type == 8;
	}
}
