package app.api.gutenbooks;

import com.google.api.client.util.Key;

/**
 * Base class for requests to the gutebooksApi service.
 */
public abstract class AbstractGutenbooksRequest<T>
    extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * Create a request for a method of the GutenbooksApi.
   *
   * @param client Google client
   * @param method HTTP Method
   * @param path URI Template
   * @param content HTTP content or {@code null} for none
   * @param responseClass response class to parse into
   */
  public AbstractGutenbooksRequest(GutenbooksApi client, String method, String path,
      Object content, Class<T> responseClass) {
    // Every subclass passes the enclosing GutenbooksApi here, which keeps the cast in getAbstractGoogleClient valid.
    super(client, method, path, content, responseClass);
  }

  /** OAuth 2 token for the end-user. */
  @Key("oauth_token")
  private String oauthToken;

  /** Data format for the response. */
  @Key
  private String alt;

  /** Selector specifying which fields to include in a partial response. */
  @Key
  private String fields;

  /**
   * key has no doc comment. Like the other parameter fields here, it has no setter in this class
   * and starts null.
   */
  @Key
  private String key;

  /** IP address of the end user for whom the API call is being made. */
  @Key
  private String userIp;

  /** An opaque string that represents a user for quota purposes. */
  @Key
  private String quotaUser;

  /** Returns response with indentations and line breaks. */
  @Key
  private Boolean prettyPrint;

  @Override
  public final GutenbooksApi getAbstractGoogleClient() {
    return (GutenbooksApi) super.getAbstractGoogleClient();
  }

  @Override
  public AbstractGutenbooksRequest<T> set(String actionParam, Object parameterValue) {
    // Each override narrows the return type, so chained calls keep the request type.
    return (AbstractGutenbooksRequest<T>) super.set(actionParam, parameterValue);
  }

  @Override
  public AbstractGutenbooksRequest<T> setDisableGZipContent(boolean value) {
    // The boolean is passed through unchanged. Only the return type is narrowed.
    return (AbstractGutenbooksRequest<T>) super.setDisableGZipContent(value);
  }
}
