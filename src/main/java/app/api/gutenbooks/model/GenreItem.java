/*
 * JSON model of a catalog genre; name is its only field read.
 */
package app.api.gutenbooks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/** A genre of the catalog. */
public final class GenreItem extends GenericJson {

  @Key
  private String name;

  public String getName() {
    return name;
  }
}
