/*
 * Resource ID of the string array CatalogView.toString indexes by type.
 */
package app.catalog.model;

public final class ViewTypeIds {
  public static final int view_types = 0x7f030002;
}
