/*
 * Holds a person's name, ID, gender and optional image URL, and shows either a remote portrait or
 * a local placeholder in an ImageView. showImage chooses the path: with no URL it sets a
 * placeholder at once; otherwise it posts loadImage, which sizes the URL to the view's width and
 * loads it through Glide, showing the placeholder meanwhile. Placeholders come from
 * gender-specific drawable pools indexed by the name's hash, so a given name always gets the same
 * picture.
 */
package app.catalog.model;

import android.app.Activity;
import android.widget.ImageView;

import app.catalog.common.Gender;

import biz.teltaren.catalogbase.support.PortraitTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A person with a name, an ID and an optional portrait image.
 */
public class Person implements Serializable
{

    private static final long serialVersionUID = 1L;
    private static final int[] FEMALE_IMAGES = {
        R.drawable.ic_reader_female_1,
        R.drawable.ic_reader_female_2,
        R.drawable.ic_reader_female_3,
        R.drawable.ic_reader_female_4,
        R.drawable.ic_reader_female_5,
        R.drawable.ic_reader_female_6,
        R.drawable.ic_reader_female_7,
        R.drawable.ic_reader_female_8
    };
    private static final int[] MALE_IMAGES = {
        R.drawable.ic_reader_male_1,
        R.drawable.ic_reader_male_2,
        R.drawable.ic_reader_male_3,
        R.drawable.ic_reader_male_4,
        R.drawable.ic_reader_male_5,
        R.drawable.ic_reader_male_6,
        R.drawable.ic_reader_male_7
    };
    /**
     * The copy leaves the extra tail zeroed until the static block below fills it, giving females
     * at 0 to 7 and males at 8 to 14. This works because this field initializes before the static
     * block, which follows from textual order.
     */
    private static final int[] ALL_IMAGES = Arrays.copyOf(FEMALE_IMAGES, FEMALE_IMAGES.length + MALE_IMAGES.length);

    static {
        System.arraycopy(MALE_IMAGES, 0, ALL_IMAGES, FEMALE_IMAGES.length, MALE_IMAGES.length);
    }

    private final String name;
    private final String id;
    private Gender gender = Gender.UNKNOWN;
    private String imageUrl = null;

    public Person(String name, String id)
    {
        // Rejecting a null name here lets placeholderFrom call getName().hashCode() without a
        // check.
        this.name = Objects.requireNonNull(name, "Person name can not be null");
        this.id = Objects.requireNonNull(id, "Person ID can not be null");
    }

    private int pickPlaceholder()
    {
        // Any gender other than MALE or FEMALE falls through to the combined pool.
        switch (getGender()) {
            case MALE:
                return placeholderFrom(MALE_IMAGES);
            case FEMALE:
                return placeholderFrom(FEMALE_IMAGES);
        }
        return placeholderFrom(ALL_IMAGES);
    }

    // picks a stable image for the person based on the name's hash
    private int placeholderFrom(int[] pool)
    {
        // Example: a name hashing to 13 with the eight-image female pool gives 13 % 8 = 5, so
        // FEMALE_IMAGES[5].
        return pool[Math.abs(getName().hashCode()) % pool.length];
    }

    private void loadImage(final ImageView imageView, Activity activity)
    {
        // The width is read when the posted runnable runs, after pending layout may have given the
        // view a size.
        String url = getSizedImageUrl(imageView.getWidth());
        final RequestBuilder request;
        request = (RequestBuilder) Glide.with(activity).load(url).transform(new PortraitTransformation(
            activity, 1.0F, 0.0F));
        ((RequestBuilder) ((RequestBuilder) request.dontAnimate())
        .placeholder(pickPlaceholder()))
        .into(imageView);

    }

    public void showImage(Activity activity, ImageView imageView)
    {
        if (imageUrl == null) {
            imageView.setImageResource(pickPlaceholder());
            return;
        }
        // Posting defers loading to the view's message queue, so getWidth is read later rather
        // than during this call.
        imageView.post(() -> loadImage(imageView, activity));
    }

    public Gender getGender()
    {
        return gender;
    }

    public String getId()
    {
        return id;
    }

    public String getSizedImageUrl(int size)
    {
        // For URLs on this image host a size suffix is appended, so width 240 yields the URL plus
        // "=s240". Other URLs come back unchanged, and a missing URL returns null.
        if (imageUrl != null && imageUrl.contains(".ggpht.com")) {
            return imageUrl + "=s" + size;
        }
        return imageUrl;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }

}
