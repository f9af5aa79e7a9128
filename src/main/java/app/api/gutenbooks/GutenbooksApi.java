package app.api.gutenbooks;

import com.google.api.client.googleapis.GoogleUtils;

import d.a.b.a.c.Author;
import d.a.b.a.c.AuthorCollection;
import d.a.b.a.c.Edition;
import d.a.b.a.c.EditionCollection;
import d.a.b.a.c.GenreCollection;
import d.a.b.a.c.Work;
import d.a.b.a.c.WorkCollection;

import e.b.c.a.b.p;
import e.b.c.a.d.m;
import e.b.c.a.d.u;

import java.util.List;

/**
 * Client for the gutebooksApi service. Each factory method builds a request and passes it through
 * f before returning it.
 */
public class GutenbooksApi extends com.google.api.client.googleapis.d.d.a {
  static {
    // This runs once, when the class is first loaded. The message requires google-api-client 1.15
    // or later, and its %s placeholder takes the third argument.
    u.h(GoogleUtils.b == 1 && GoogleUtils.c >= 15,
        "You are currently running with"
            + " version %s of google-api-client. You need at least version 1.15 of"
            + " google-api-client to run version 1.25.0 of the gutebooksApi library."
        , GoogleUtils.a);
  }

  GutenbooksApi(Builder builder) {
    super(builder);
  }

  /**
   * Every request made by the factory methods passes through this hook, which here adds nothing to
   * the inherited behavior.
   */
  @Override protected void f(
      com.google.api.client.googleapis.d.b_2<?> httpClientRequest) {
    super.f(httpClientRequest);
  }


  /**
   * Create a request for the method "findAuthors".
   *
   * @param query Free text search terms.
   * @param limit Indicates how many results to return.
   * @param offset Indicates the offset of the first item.
   * @return the request
   */
  public AuthorSearchRequest findAuthors(String query, Integer limit,
      Integer offset) {
    // Query, limit and offset are all required. A later setLanguages call adds the optional
    // languages list.
    AuthorSearchRequest result =
        new AuthorSearchRequest(query, limit, offset);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "getAuthor".
   *
   * @return the request
   */
  public AuthorRequest getAuthor(String authorId) {
    AuthorRequest result = new AuthorRequest(authorId);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "getAuthors".
   *
   * @return the request
   */
  public AuthorsRequest getAuthors(List<String> authorIds) {
    // The caller's list is kept by reference, so changing it before the request runs changes the
    // request's authorIds.
    AuthorsRequest result = new AuthorsRequest(authorIds);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "getEdition".
   *
   * @return the request
   */
  public EditionRequest getEdition(String editionId) {
    EditionRequest result = new EditionRequest(editionId);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "getEditions".
   *
   * @return the request
   */
  public EditionsRequest getEditions(String workKey) {
    // workKey is the only required argument. Languages can be added with setLanguages on the
    // returned request.
    EditionsRequest result = new EditionsRequest(workKey);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "getGenres".
   *
   * @param query Free text search terms.
   * @param limit Indicates how many results to return.
   * @param offset Indicates the offset of the first item.
   * @return the request
   */
  public GenreSearchRequest getGenres(String query, Integer limit,
      Integer offset) {
    GenreSearchRequest result =
        new GenreSearchRequest(query, limit, offset);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "getWork".
   *
   * @return the request
   */
  public WorkRequest getWork(String workId) {
    WorkRequest result = new WorkRequest(workId);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "getWorks".
   *
   * @param limit Indicates how many results to return.
   * @param offset Indicates the offset of the first item.
   * @return the request
   */
  public WorksRequest getWorks(Integer limit, Integer offset) {
    // Unlike the other paged calls, this one takes no query or name, only limit and offset.
    WorksRequest result = new WorksRequest(limit, offset);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "getWorksForAuthor".
   *
   * @return the request
   */
  public AuthorWorksRequest getWorksForAuthor(String authorId) {
    AuthorWorksRequest result = new AuthorWorksRequest(authorId);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "getWorksForGenre".
   *
   * @param limit Indicates how many results to return.
   * @param offset Indicates the offset of the first item.
   * @return the request
   */
  public GenreWorksRequest getWorksForGenre(String genreName, Integer limit,
      Integer offset) {
    GenreWorksRequest result = new GenreWorksRequest(genreName, limit, offset);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "ldck".
   *
   * @return the request
   */
  public LdckRequest postLdck(String bookid) {
    // The returned request is a POST whose response type is Void, so there is no typed result.
    LdckRequest result = new LdckRequest(bookid);
    f(result);
    return result;
  }

  /**
   * Create a request for the method "search".
   *
   * @param query Free text search terms.
   * @param limit Indicates how many results to return.
   * @param offset Indicates the offset of the first item.
   * @return the request
   */
  public SearchRequest search(String query, Integer limit, Integer offset) {
    SearchRequest result = new SearchRequest(query, limit, offset);
    f(result);
    return result;
  }

  public static final class Builder extends com.google.api.client.googleapis.d.d.a.a_2 {
    public Builder(e.b.c.a.b.u transport, e.b.c.a.c.c_2 jsonFactory, p httpRequestInitializer) {
      // Request REST paths such as getAuthor are resolved under this root URL and service path.
      super(transport, jsonFactory, "https://books-api.example/_ah/api/", "gutebooksApi/v1/",
          httpRequestInitializer, false);
      // Every builder starts with the batch path "batch". A later setBatchPath call replaces it.
      setBatchPath("batch");
    }

    /** Builds a new instance of {@link GutenbooksApi}. */
    public GutenbooksApi build() {
      return new GutenbooksApi(this);
    }

    public Builder setBatchPath(String batchPath) {
      super.a(batchPath);
      return this;
    }

    public Builder setGoogleRequestInitializer(
        com.google.api.client.googleapis.d.c_2 googleRequestInitializer) {
      // The cast keeps chained builder calls typed as this Builder.
      return (Builder) super.e(googleRequestInitializer);
    }

    /**
     * Overridden only to narrow the return type for chaining.
     */
    @Override public Builder c(String applicationName) {
      return (Builder) super.c(applicationName);
    }

    @Override public Builder d(String value) {
      return (Builder) super.d(value);
    }
  }

  /**
   * GET on getAuthor with no body. The response is parsed into Author.
   */
  public class AuthorRequest extends AbstractGutenbooksRequest<Author> {

    private static final String REST_PATH = "getAuthor";

    /**
     * Create a request for the method "getAuthor".
     */
    protected AuthorRequest(String authorId) {
      super(GutenbooksApi.this, "GET", REST_PATH, null, Author.class);
      // The message marks authorId as required. The value is stored only after this call.
      u.e(authorId, "Required parameter authorId must be specified.");
      this.authorId = authorId;
    }

    /**
     * Narrows the return type so chained calls keep AuthorRequest. The other request classes do
     * the same.
     */
    @Override public AuthorRequest j(String actionParam, Object parameterValue) {
      return (AuthorRequest) super.j(actionParam, parameterValue);
    }

    @m private String authorId;

  }

  /**
   * Uses POST with a null body, like search and ldck, while the other lookups use GET.
   */
  public class AuthorSearchRequest extends AbstractGutenbooksRequest<AuthorCollection> {

    private static final String REST_PATH = "findAuthors";

    /**
     * Create a request for the method "findAuthors".
     *
     * @param query Free text search terms.
     * @param limit Indicates how many results to return.
     * @param offset Indicates the offset of the first item.
     */
    protected AuthorSearchRequest(String query, Integer limit, Integer offset) {
      super(GutenbooksApi.this, "POST", REST_PATH, null, AuthorCollection.class);
      u.e(query, "Required parameter query must be specified.");
      this.query = query;
      u.e(limit, "Required parameter limit must be specified.");
      this.limit = limit;
      u.e(offset, "Required parameter offset must be specified.");
      this.offset = offset;
    }

    @Override public AuthorSearchRequest j(String actionParam, Object parameterValue) {
      return (AuthorSearchRequest) super.j(actionParam, parameterValue);
    }

    /**
     * Free text search terms.
     */
    @m private String query;

    /**
     * Indicates how many results to return.
     */
    @m private Integer limit;

    /**
     * Indicates the offset of the first item.
     */
    @m private Integer offset;

    /**
     * Optional. It stays null unless setLanguages is called, and the constructor does not touch
     * it.
     */
    @m private List<String> languages;

    /**
     * Returns this, so the setter can be chained onto the factory call.
     */
    public AuthorSearchRequest setLanguages(List<String> languages) {
      this.languages = languages;
      return this;
    }

  }

  /**
   * The response is an AuthorCollection, the same type that findAuthors returns.
   */
  public class AuthorsRequest extends AbstractGutenbooksRequest<AuthorCollection> {

    private static final String REST_PATH = "getAuthors";

    /**
     * Create a request for the method "getAuthors".
     */
    protected AuthorsRequest(List<String> authorIds) {
      super(GutenbooksApi.this, "GET", REST_PATH, null, AuthorCollection.class);
      u.e(authorIds, "Required parameter authorIds must be specified.");
      this.authorIds = authorIds;
    }

    @Override public AuthorsRequest j(String actionParam, Object parameterValue) {
      return (AuthorsRequest) super.j(actionParam, parameterValue);
    }

    @m private List<String> authorIds;

  }

  public class EditionRequest extends AbstractGutenbooksRequest<Edition> {

    private static final String REST_PATH = "getEdition";

    /**
     * Create a request for the method "getEdition".
     */
    protected EditionRequest(String editionId) {
      super(GutenbooksApi.this, "GET", REST_PATH, null, Edition.class);
      u.e(editionId, "Required parameter editionId must be specified.");
      this.editionId = editionId;
    }

    @Override public EditionRequest j(String actionParam, Object parameterValue) {
      return (EditionRequest) super.j(actionParam, parameterValue);
    }

    @m private String editionId;

  }

  /**
   * Editions of one work, keyed by workKey. The languages list is optional, as in
   * AuthorSearchRequest.
   */
  public class EditionsRequest extends AbstractGutenbooksRequest<EditionCollection> {

    private static final String REST_PATH = "getEditions";

    /**
     * Create a request for the method "getEditions".
     */
    protected EditionsRequest(String workKey) {
      super(GutenbooksApi.this, "GET", REST_PATH, null, EditionCollection.class);
      u.e(workKey, "Required parameter workKey must be specified.");
      this.workKey = workKey;
    }

    @Override public EditionsRequest j(String actionParam, Object parameterValue) {
      return (EditionsRequest) super.j(actionParam, parameterValue);
    }

    @m private List<String> languages;

    @m private String workKey;

    public EditionsRequest setLanguages(List<String> languages) {
      this.languages = languages;
      return this;
    }

  }

  /**
   * Despite the method name getGenres, this takes the same query, limit and offset as the search
   * requests, but it uses GET.
   */
  public class GenreSearchRequest extends AbstractGutenbooksRequest<GenreCollection> {

    private static final String REST_PATH = "getGenres";

    /**
     * Create a request for the method "getGenres".
     *
     * @param query Free text search terms.
     * @param limit Indicates how many results to return.
     * @param offset Indicates the offset of the first item.
     */
    protected GenreSearchRequest(String query, Integer limit, Integer offset) {
      super(GutenbooksApi.this, "GET", REST_PATH, null, GenreCollection.class);
      u.e(query, "Required parameter query must be specified.");
      this.query = query;
      u.e(limit, "Required parameter limit must be specified.");
      this.limit = limit;
      u.e(offset, "Required parameter offset must be specified.");
      this.offset = offset;
    }

    @Override public GenreSearchRequest j(String actionParam, Object parameterValue) {
      return (GenreSearchRequest) super.j(actionParam, parameterValue);
    }

    /**
     * Free text search terms.
     */
    @m private String query;

    /**
     * Indicates how many results to return.
     */
    @m private Integer limit;

    /**
     * Indicates the offset of the first item.
     */
    @m private Integer offset;

    @m private List<String> languages;

    public GenreSearchRequest setLanguages(List<String> languages) {
      this.languages = languages;
      return this;
    }

  }

  public class WorkRequest extends AbstractGutenbooksRequest<Work> {

    private static final String REST_PATH = "getWork";

    /**
     * Create a request for the method "getWork".
     */
    protected WorkRequest(String workId) {
      super(GutenbooksApi.this, "GET", REST_PATH, null, Work.class);
      u.e(workId, "Required parameter workId must be specified.");
      this.workId = workId;
    }

    @Override public WorkRequest j(String actionParam, Object parameterValue) {
      return (WorkRequest) super.j(actionParam, parameterValue);
    }

    @m private String workId;

  }

  /**
   * Pages through works with limit and offset only. It has no query field.
   */
  public class WorksRequest extends AbstractGutenbooksRequest<WorkCollection> {

    private static final String REST_PATH = "getWorks";

    /**
     * Create a request for the method "getWorks".
     *
     * @param limit Indicates how many results to return.
     * @param offset Indicates the offset of the first item.
     */
    protected WorksRequest(Integer limit, Integer offset) {
      super(GutenbooksApi.this, "GET", REST_PATH, null, WorkCollection.class);
      u.e(limit, "Required parameter limit must be specified.");
      this.limit = limit;
      u.e(offset, "Required parameter offset must be specified.");
      this.offset = offset;
    }

    @Override public WorksRequest j(String actionParam, Object parameterValue) {
      return (WorksRequest) super.j(actionParam, parameterValue);
    }

    /**
     * Indicates how many results to return.
     */
    @m private Integer limit;

    /**
     * Indicates the offset of the first item.
     */
    @m private Integer offset;

    @m private List<String> languages;

    public WorksRequest setLanguages(List<String> languages) {
      this.languages = languages;
      return this;
    }

  }

  /**
   * Works by one author. Unlike GenreWorksRequest, it has no limit or offset fields.
   */
  public class AuthorWorksRequest extends AbstractGutenbooksRequest<WorkCollection> {

    private static final String REST_PATH = "getWorksForAuthor";

    /**
     * Create a request for the method "getWorksForAuthor".
     */
    protected AuthorWorksRequest(String authorId) {
      super(GutenbooksApi.this, "GET", REST_PATH, null, WorkCollection.class);
      u.e(authorId, "Required parameter authorId must be specified.");
      this.authorId = authorId;
    }

    @Override public AuthorWorksRequest j(String actionParam, Object parameterValue) {
      return (AuthorWorksRequest) super.j(actionParam, parameterValue);
    }

    @m private String authorId;

    @m private List<String> languages;

    public AuthorWorksRequest setLanguages(List<String> languages) {
      this.languages = languages;
      return this;
    }

  }

  /**
   * Limit and offset are required here, as in WorksRequest. Only languages is optional.
   */
  public class GenreWorksRequest extends AbstractGutenbooksRequest<WorkCollection> {

    private static final String REST_PATH = "getWorksForGenre";

    /**
     * Create a request for the method "getWorksForGenre".
     *
     * @param limit Indicates how many results to return.
     * @param offset Indicates the offset of the first item.
     */
    protected GenreWorksRequest(String genreName, Integer limit, Integer offset) {
      super(GutenbooksApi.this, "GET", REST_PATH, null, WorkCollection.class);
      u.e(genreName, "Required parameter genreName must be specified.");
      this.genreName = genreName;
      u.e(limit, "Required parameter limit must be specified.");
      this.limit = limit;
      u.e(offset, "Required parameter offset must be specified.");
      this.offset = offset;
    }

    @Override public GenreWorksRequest j(String actionParam, Object parameterValue) {
      return (GenreWorksRequest) super.j(actionParam, parameterValue);
    }

    @m private String genreName;

    @m private Integer limit;

    @m private Integer offset;

    @m private List<String> languages;

    public GenreWorksRequest setLanguages(List<String> languages) {
      this.languages = languages;
      return this;
    }

  }

  /**
   * The response type is Void, so callers get no typed result.
   */
  public class LdckRequest extends AbstractGutenbooksRequest<Void> {

    private static final String REST_PATH = "ldck";

    /**
     * Create a request for the method "ldck".
     */
    protected LdckRequest(String bookid) {
      super(GutenbooksApi.this, "POST", REST_PATH, null, Void.class);
      u.e(bookid, "Required parameter bookid must be specified.");
      this.bookid = bookid;
    }

    @Override public LdckRequest j(String actionParam, Object parameterValue) {
      return (LdckRequest) super.j(actionParam, parameterValue);
    }

    @m private String bookid;

  }

  /**
   * Returns works, not authors, and uses POST like findAuthors.
   */
  public class SearchRequest extends AbstractGutenbooksRequest<WorkCollection> {

    private static final String REST_PATH = "search";

    /**
     * Create a request for the method "search".
     *
     * @param query Free text search terms.
     * @param limit Indicates how many results to return.
     * @param offset Indicates the offset of the first item.
     */
    protected SearchRequest(String query, Integer limit, Integer offset) {
      super(GutenbooksApi.this, "POST", REST_PATH, null, WorkCollection.class);
      u.e(query, "Required parameter query must be specified.");
      this.query = query;
      u.e(limit, "Required parameter limit must be specified.");
      this.limit = limit;
      u.e(offset, "Required parameter offset must be specified.");
      this.offset = offset;
    }

    @Override public SearchRequest j(String actionParam, Object parameterValue) {
      return (SearchRequest) super.j(actionParam, parameterValue);
    }

    /**
     * Free text search terms.
     */
    @m private String query;

    /**
     * Indicates how many results to return.
     */
    @m private Integer limit;

    /**
     * Indicates the offset of the first item.
     */
    @m private Integer offset;

    @m private List<String> languages;

    public SearchRequest setLanguages(List<String> languages) {
      this.languages = languages;
      return this;
    }

  }

}
