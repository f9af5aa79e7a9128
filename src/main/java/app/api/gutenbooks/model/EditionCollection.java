/*
 * JSON model of a work's editions; the client fills items from the response's items array.
 */
package app.api.gutenbooks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/** The editions of a work. */
public final class EditionCollection extends GenericJson {

  @Key
  private List<EditionItem> items;

  public List<EditionItem> getItems() {
    return items;
  }
}
