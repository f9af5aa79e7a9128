/*
 * JSON model of a catalog author; the Google API client fills id and name from the @Key fields.
 */
package app.api.gutenbooks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/** An author of the catalog. */
public final class Author extends GenericJson {

  @Key
  private String id;

  @Key
  private String name;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
