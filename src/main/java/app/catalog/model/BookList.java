/*
 * Immutable record of a book list. toView turns it into a type-15 CatalogView with the name as
 * subtype and the id as machine type, which delete hands to the app's removeList.
 */
package app.catalog.model;

/** A named list of books, kept by the app as a catalog view of type 15. */
public class BookList
{
    private final String id;
    private final String name;
    private final String owner;
    private final boolean editable;

    public BookList(String id, String name, String owner, boolean editable)
    {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.editable = editable;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getOwner()
    {
        return owner;
    }

    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Package-private; CatalogActivity opens a tapped list through this view.
     */
    CatalogView toView()
    {
        return new CatalogView(15).setSubtype(name).setMachineType(id);
    }

    public void delete()
    {
        BookApp.getInstance().removeList(toView());
    }
}
