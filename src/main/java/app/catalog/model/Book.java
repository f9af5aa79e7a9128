package app.catalog.model;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A book of the catalog, as the cards, the context menu and the reader see it.
 */
public abstract class Book
{
    protected Context context;

    /** Tells the open catalog screens that the starred books have changed. */
    public static void sendStarNotification(Context context)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("biz.teltaren.librivox.STAR_NOTIFICATION"));
    }

    /** The cover URL, with a size suffix where the image host serves sizes (as Person does). */
    public String getImageUrlAtSize(int size)
    {
        String url = getCoverUrl();
        if (url != null && url.contains(".ggpht.com")) {
            return url + "=s" + size;
        }
        return url;
    }

    /** The authors' names separated by commas, empty while no authors are known. */
    public String getAuthorsText()
    {
        List<Person> authors = getAuthors();
        if (authors == null) {
            return "";
        }
        List<String> names = new ArrayList<>(authors.size());
        for (Person author : authors) {
            names.add(author.getName());
        }
        return TextUtils.join(", ", names);
    }

    public abstract String getId();

    public abstract String getTitle();

    public abstract List<Person> getAuthors();

    public abstract String getCoverUrl();

    public abstract String getLanguage();

    public abstract String getDescription();

    public abstract float getRating();

    public abstract double getDuration();

    public abstract int getProgress();

    public abstract int getTrackCount();

    public abstract boolean isFavorite();

    public abstract boolean isDownloaded();

    public abstract boolean isStarred();

    public abstract void download(FragmentActivity activity);

    public abstract void open(FragmentActivity activity);

    public abstract void openWithOptions(FragmentActivity activity, ActivityOptions activityOptions);

    public abstract void removeDownload();

    public abstract void star(FragmentActivity activity);

    public abstract void unstar();
}
