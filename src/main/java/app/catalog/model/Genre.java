package app.catalog.model;

import java.io.Serializable;

/** A genre of the catalog: the name shown and the slug that the catalog knows it by. */
public class Genre implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String slug;

    public Genre(String name, String slug) {
        this.name = name;
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    @Override
    public String toString() {
        return name;
    }
}
