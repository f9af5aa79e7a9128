/*
 * JSON model of one page of authors; the client parses the items array into Author objects.
 */
package app.api.gutenbooks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/** A page of authors. */
public final class AuthorCollection extends GenericJson {

  @Key
  private List<Author> items;

  public List<Author> getItems() {
    return items;
  }
}
