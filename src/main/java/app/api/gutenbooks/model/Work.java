package app.api.gutenbooks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/** A work of the catalog: one book, which may have several editions. */
public final class Work extends GenericJson {

  @Key
  private String id;

  @Key
  private String title;

  @Key
  private String coverUrl;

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

  public List<String> getAuthorIds() {
    return authorIds;
  }
}
