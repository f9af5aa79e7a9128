/*
 * JSON model of one page of genres, parsed from the items array into GenreItem objects.
 */
package app.api.gutenbooks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/** A page of genres. */
public final class GenreCollection extends GenericJson {

  @Key
  private List<GenreItem> items;

  public List<GenreItem> getItems() {
    return items;
  }
}
