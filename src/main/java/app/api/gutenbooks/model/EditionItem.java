/*
 * JSON model of one edition, filled by the Google API client through its @Key fields. fileIds and
 * authorIds hold only id strings, not the files or authors themselves.
 */
package app.api.gutenbooks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/** One edition of a work, with the ids of its files (volumes). */
public final class EditionItem extends GenericJson {

  @Key
  private String id;

  @Key
  private String title;

  @Key
  private String coverUrl;

  /**
   * Stays null when the response has no fileIds key.
   */
  @Key
  private List<String> fileIds;

  @Key
  private List<String> authorIds;

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getCoverUrl() {
    return coverUrl;
  }

  public List<String> getFileIds() {
    return fileIds;
  }

  public List<String> getAuthorIds() {
    return authorIds;
  }
}
