package app.catalog.model;

/** A genre of the catalog: the name shown and the slug that the catalog knows it by. */
public class Genre
{
    private final String name;
    private final String slug;

    public Genre(String name, String slug)
    {
        this.name = name;
        this.slug = slug;
    }

    public String getName()
    {
        return name;
    }

    public String getSlug()
    {
        return slug;
    }
}
