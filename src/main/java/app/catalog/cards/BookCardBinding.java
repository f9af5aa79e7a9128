/*
 * Binds a book card layout. inflate builds the view tree, and bind looks up eleven child views by
 * ID in a fixed order. bind then either returns a binding that exposes nine of them as public
 * fields plus the CardView root, or throws naming the first missing ID. Callers read the text,
 * image, progress and rating views straight from the fields.
 */
package app.catalog.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.catalog.model.R;

public final class BookCardBinding {
  private final CardView root;

  public final TextView authorName;

  public final ImageView downloadedIcon;

  public final TextView bookName;

  public final ImageView coverImage;

  public final TextView price;

  public final ProgressBar progressBar;

  public final RatingBar ratingBar;

  public final TextView readerName;

  public final ImageView star;

  private BookCardBinding(CardView root, TextView authorName, ImageView downloadedIcon,
      TextView bookName, ImageView coverImage, LinearLayout metadata, TextView price,
      ProgressBar progressBar, RatingBar ratingBar, TextView readerName,
      RelativeLayout rootLayout, ImageView star) {
    this.root = root;
    this.authorName = authorName;
    this.downloadedIcon = downloadedIcon;
    this.bookName = bookName;
    this.coverImage = coverImage;
    this.price = price;
    this.progressBar = progressBar;
    this.ratingBar = ratingBar;
    this.readerName = readerName;
    this.star = star;
  }

  public CardView getRoot() {
    return root;
  }

  public static BookCardBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating unattached returns the card root itself, and the parent still supplies layout
    // params; attaching then happens through addView, so bind always receives the card and not the
    // parent.
    View view = inflater.inflate(R.layout.book_card, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /**
   * Each step stores the ID before its lookup, so when a check breaks out of the labeled block, id
   * still names the view that failed. For example, if author_name and book_downloaded_icon are
   * found but book_name is absent, the break leaves id at R.id.book_name and no later lookups run.
   */
  public static BookCardBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.author_name;
      TextView authorName = rootView.findViewById(id);
      if (authorName == null) {
        break missingId;
      }

      id = R.id.book_downloaded_icon;
      ImageView downloadedIcon = rootView.findViewById(id);
      if (downloadedIcon == null) {
        break missingId;
      }

      id = R.id.book_name;
      TextView bookName = rootView.findViewById(id);
      if (bookName == null) {
        break missingId;
      }

      id = R.id.cover_image;
      ImageView coverImage = rootView.findViewById(id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.metadata;
      LinearLayout metadata = rootView.findViewById(id);
      if (metadata == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = rootView.findViewById(id);
      if (price == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.ratingbar;
      RatingBar ratingBar = rootView.findViewById(id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.reader_name;
      TextView readerName = rootView.findViewById(id);
      if (readerName == null) {
        break missingId;
      }

      // This R.id.root lookup finds a descendant RelativeLayout, separate from the CardView root
      // field, which is rootView itself.
      id = R.id.root;
      RelativeLayout rootLayout = rootView.findViewById(id);
      if (rootLayout == null) {
        break missingId;
      }

      id = R.id.star;
      ImageView star = rootView.findViewById(id);
      if (star == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a CardView; any other root type throws
      // ClassCastException here.
      return new BookCardBinding((CardView) rootView, authorName, downloadedIcon, bookName,
          coverImage, metadata, price, progressBar, ratingBar, readerName, rootLayout, star);
    }
    // Reached only through a break. getResourceName turns the numeric ID into a package:type/entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
