package app.api.gutenbooks;

import com.google.api.client.googleapis.GoogleUtils;

import app.api.gutenbooks.model.Author;
import app.api.gutenbooks.model.AuthorCollection;
import app.api.gutenbooks.model.EditionCollection;
import app.api.gutenbooks.model.EditionItem;
import app.api.gutenbooks.model.GenreCollection;
import app.api.gutenbooks.model.Work;
import app.api.gutenbooks.model.WorkCollection;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.util.List;

/**
 * Client for the gutebooksApi service. Each factory method builds a request and passes it through
 * initialize before returning it.
 */
public class GutenbooksApi extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {
  static {
    // This runs once, when the class is first loaded. The message requires google-api-client 1.15
    // or later, and its %s placeholder takes the third argument.
    Preconditions.checkArgument(GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with"
            + " version %s of google-api-client. You need at least version 1.15 of"
            + " google-api-client to run version 1.25.0 of the gutebooksApi library."
        , GoogleUtils.VERSION);
  }

  GutenbooksApi(Builder builder) {
    super(builder);
  }

  /**
   * Every request made by the factory methods passes through this hook, which here adds nothing to
   * the inherited behavior.
   */
  @Override protected void initialize(
      com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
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
      Integer offset) throws java.io.IOException {
    // Query, limit and offset are all required. A later setLanguages call adds the optional
    // languages list.
    AuthorSearchRequest result =
        new AuthorSearchRequest(query, limit, offset);
    initialize(result);
    return result;
  }

  /**
   * Create a request for the method "getAuthor".
   *
   * @return the request
   */
  public AuthorRequest getAuthor(String authorId) throws java.io.IOException {
    AuthorRequest result = new AuthorRequest(authorId);
    initialize(result);
    return result;
  }

  /**
   * Create a request for the method "getAuthors".
   *
   * @return the request
   */
  public AuthorsRequest getAuthors(List<String> authorIds) throws java.io.IOException {
    // The caller's list is kept by reference, so changing it before the request runs changes the
    // request's authorIds.
    AuthorsRequest result = new AuthorsRequest(authorIds);
    initialize(result);
    return result;
  }

  /**
   * Create a request for the method "getEdition".
   *
   * @return the request
   */
  public EditionRequest getEdition(String editionId) throws java.io.IOException {
    EditionRequest result = new EditionRequest(editionId);
    initialize(result);
    return result;
  }

  /**
   * Create a request for the method "getEditions".
   *
   * @return the request
   */
  public EditionsRequest getEditions(String workKey) throws java.io.IOException {
    // workKey is the only required argument. Languages can be added with setLanguages on the
    // returned request.
    EditionsRequest result = new EditionsRequest(workKey);
    initialize(result);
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
      Integer offset) throws java.io.IOException {
    GenreSearchRequest result =
        new GenreSearchRequest(query, limit, offset);
    initialize(result);
    return result;
  }

  /**
   * Create a request for the method "getWork".
   *
   * @return the request
   */
  public WorkRequest getWork(String workId) throws java.io.IOException {
    WorkRequest result = new WorkRequest(workId);
    initialize(result);
    return result;
  }

  /**
   * Create a request for the method "getWorks".
   *
   * @param limit Indicates how many results to return.
   * @param offset Indicates the offset of the first item.
   * @return the request
   */
  public WorksRequest getWorks(Integer limit, Integer offset) throws java.io.IOException {
    // Unlike the other paged calls, this one takes no query or name, only limit and offset.
    WorksRequest result = new WorksRequest(limit, offset);
    initialize(result);
    return result;
  }

  /**
   * Create a request for the method "getWorksForAuthor".
   *
   * @return the request
   */
  public AuthorWorksRequest getWorksForAuthor(String authorId) throws java.io.IOException {
    AuthorWorksRequest result = new AuthorWorksRequest(authorId);
    initialize(result);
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
      Integer offset) throws java.io.IOException {
    GenreWorksRequest result = new GenreWorksRequest(genreName, limit, offset);
    initialize(result);
    return result;
  }

  /**
   * Create a request for the method "ldck".
   *
   * @return the request
   */
  public LdckRequest postLdck(String bookid) throws java.io.IOException {
    // The returned request is a POST whose response type is Void, so there is no typed result.
    LdckRequest result = new LdckRequest(bookid);
    initialize(result);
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
  public SearchRequest search(String query, Integer limit, Integer offset) throws java.io.IOException {
    SearchRequest result = new SearchRequest(query, limit, offset);
    initialize(result);
    return result;
  }

  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {
    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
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
      super.setBatchPath(batchPath);
      return this;
    }

    public Builder setGoogleRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleRequestInitializer) {
      // The cast keeps chained builder calls typed as this Builder.
      return (Builder) super.setGoogleClientRequestInitializer(googleRequestInitializer);
    }

    /**
     * Overridden only to narrow the return type for chaining.
     */
    @Override public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override public Builder setRootUrl(String value) {
      return (Builder) super.setRootUrl(value);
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
      Preconditions.checkNotNull(authorId, "Required parameter authorId must be specified.");
      this.authorId = authorId;
    }

    /**
     * Narrows the return type so chained calls keep AuthorRequest. The other request classes do
     * the same.
     */
    @Override public AuthorRequest set(String actionParam, Object parameterValue) {
      return (AuthorRequest) super.set(actionParam, parameterValue);
    }

    @Key private String authorId;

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
      Preconditions.checkNotNull(query, "Required parameter query must be specified.");
      this.query = query;
      Preconditions.checkNotNull(limit, "Required parameter limit must be specified.");
      this.limit = limit;
      Preconditions.checkNotNull(offset, "Required parameter offset must be specified.");
      this.offset = offset;
    }

    @Override public AuthorSearchRequest set(String actionParam, Object parameterValue) {
      return (AuthorSearchRequest) super.set(actionParam, parameterValue);
    }

    /**
     * Free text search terms.
     */
    @Key private String query;

    /**
     * Indicates how many results to return.
     */
    @Key private Integer limit;

    /**
     * Indicates the offset of the first item.
     */
    @Key private Integer offset;

    /**
     * Optional. It stays null unless setLanguages is called, and the constructor does not touch
     * it.
     */
    @Key private List<String> languages;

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
      Preconditions.checkNotNull(authorIds, "Required parameter authorIds must be specified.");
      this.authorIds = authorIds;
    }

    @Override public AuthorsRequest set(String actionParam, Object parameterValue) {
      return (AuthorsRequest) super.set(actionParam, parameterValue);
    }

    @Key private List<String> authorIds;

  }

  public class EditionRequest extends AbstractGutenbooksRequest<EditionItem> {

    private static final String REST_PATH = "getEdition";

    /**
     * Create a request for the method "getEdition".
     */
    protected EditionRequest(String editionId) {
      super(GutenbooksApi.this, "GET", REST_PATH, null, EditionItem.class);
      Preconditions.checkNotNull(editionId, "Required parameter editionId must be specified.");
      this.editionId = editionId;
    }

    @Override public EditionRequest set(String actionParam, Object parameterValue) {
      return (EditionRequest) super.set(actionParam, parameterValue);
    }

    @Key private String editionId;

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
      Preconditions.checkNotNull(workKey, "Required parameter workKey must be specified.");
      this.workKey = workKey;
    }

    @Override public EditionsRequest set(String actionParam, Object parameterValue) {
      return (EditionsRequest) super.set(actionParam, parameterValue);
    }

    @Key private List<String> languages;

    @Key private String workKey;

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
      Preconditions.checkNotNull(query, "Required parameter query must be specified.");
      this.query = query;
      Preconditions.checkNotNull(limit, "Required parameter limit must be specified.");
      this.limit = limit;
      Preconditions.checkNotNull(offset, "Required parameter offset must be specified.");
      this.offset = offset;
    }

    @Override public GenreSearchRequest set(String actionParam, Object parameterValue) {
      return (GenreSearchRequest) super.set(actionParam, parameterValue);
    }

    /**
     * Free text search terms.
     */
    @Key private String query;

    /**
     * Indicates how many results to return.
     */
    @Key private Integer limit;

    /**
     * Indicates the offset of the first item.
     */
    @Key private Integer offset;

    @Key private List<String> languages;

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
      Preconditions.checkNotNull(workId, "Required parameter workId must be specified.");
      this.workId = workId;
    }

    @Override public WorkRequest set(String actionParam, Object parameterValue) {
      return (WorkRequest) super.set(actionParam, parameterValue);
    }

    @Key private String workId;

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
      Preconditions.checkNotNull(limit, "Required parameter limit must be specified.");
      this.limit = limit;
      Preconditions.checkNotNull(offset, "Required parameter offset must be specified.");
      this.offset = offset;
    }

    @Override public WorksRequest set(String actionParam, Object parameterValue) {
      return (WorksRequest) super.set(actionParam, parameterValue);
    }

    /**
     * Indicates how many results to return.
     */
    @Key private Integer limit;

    /**
     * Indicates the offset of the first item.
     */
    @Key private Integer offset;

    @Key private List<String> languages;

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
      Preconditions.checkNotNull(authorId, "Required parameter authorId must be specified.");
      this.authorId = authorId;
    }

    @Override public AuthorWorksRequest set(String actionParam, Object parameterValue) {
      return (AuthorWorksRequest) super.set(actionParam, parameterValue);
    }

    @Key private String authorId;

    @Key private List<String> languages;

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
      Preconditions.checkNotNull(genreName, "Required parameter genreName must be specified.");
      this.genreName = genreName;
      Preconditions.checkNotNull(limit, "Required parameter limit must be specified.");
      this.limit = limit;
      Preconditions.checkNotNull(offset, "Required parameter offset must be specified.");
      this.offset = offset;
    }

    @Override public GenreWorksRequest set(String actionParam, Object parameterValue) {
      return (GenreWorksRequest) super.set(actionParam, parameterValue);
    }

    @Key private String genreName;

    @Key private Integer limit;

    @Key private Integer offset;

    @Key private List<String> languages;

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
      Preconditions.checkNotNull(bookid, "Required parameter bookid must be specified.");
      this.bookid = bookid;
    }

    @Override public LdckRequest set(String actionParam, Object parameterValue) {
      return (LdckRequest) super.set(actionParam, parameterValue);
    }

    @Key private String bookid;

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
      Preconditions.checkNotNull(query, "Required parameter query must be specified.");
      this.query = query;
      Preconditions.checkNotNull(limit, "Required parameter limit must be specified.");
      this.limit = limit;
      Preconditions.checkNotNull(offset, "Required parameter offset must be specified.");
      this.offset = offset;
    }

    @Override public SearchRequest set(String actionParam, Object parameterValue) {
      return (SearchRequest) super.set(actionParam, parameterValue);
    }

    /**
     * Free text search terms.
     */
    @Key private String query;

    /**
     * Indicates how many results to return.
     */
    @Key private Integer limit;

    /**
     * Indicates the offset of the first item.
     */
    @Key private Integer offset;

    @Key private List<String> languages;

    public SearchRequest setLanguages(List<String> languages) {
      this.languages = languages;
      return this;
    }

  }

}
