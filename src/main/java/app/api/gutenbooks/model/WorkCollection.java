/*
 * JSON model of one page of works, parsed from the items array.
 */
package app.api.gutenbooks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/** A page of works. */
public final class WorkCollection extends GenericJson {

  @Key
  private List<Work> items;

  public List<Work> getItems() {
    return items;
  }
}
