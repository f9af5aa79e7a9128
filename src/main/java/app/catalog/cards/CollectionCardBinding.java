/*
 * Binds a collection card layout. bind checks for four image views, an image container and a name
 * text view, then exposes the images, the name and the card as public fields. inflate creates the
 * view and defers to bind, which throws naming the first missing ID.
 */
package app.catalog.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.catalog.model.R;

public final class CollectionCardBinding {
  public final ImageView image1;

  public final ImageView image2;

  public final ImageView image3;

  public final ImageView image4;

  public final TextView name;

  public final CardView root;

  private CollectionCardBinding(CardView rootView, ImageView image1, ImageView image2,
      ImageView image3, ImageView image4, RelativeLayout images, TextView name, CardView root) {
    this.image1 = image1;
    this.image2 = image2;
    this.image3 = image3;
    this.image4 = image4;
    this.name = name;
    this.root = root;
  }

  public static CollectionCardBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating unattached returns the card itself, with layout params from the parent; addView
    // then attaches it only when asked.
    View view = inflater.inflate(R.layout.collection_card, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static CollectionCardBinding bind(View rootView) {
    int id;
    missingId: {
      // Lookups run in order from image1 to name. id is set before each one, so the exception at
      // the end names whichever lookup first returned null.
      id = R.id.image1;
      ImageView image1 = rootView.findViewById(id);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.image2;
      ImageView image2 = rootView.findViewById(id);
      if (image2 == null) {
        break missingId;
      }

      id = R.id.image3;
      ImageView image3 = rootView.findViewById(id);
      if (image3 == null) {
        break missingId;
      }

      id = R.id.image4;
      ImageView image4 = rootView.findViewById(id);
      if (image4 == null) {
        break missingId;
      }

      id = R.id.images;
      RelativeLayout images = rootView.findViewById(id);
      if (images == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      // The top-level view is the card itself and becomes the public root field; a non-CardView
      // layout root throws ClassCastException here.
      CardView root = (CardView) rootView;

      return new CollectionCardBinding((CardView) rootView, image1, image2, image3, image4, images, name, root);
    }
    // getResourceName converts the stored ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
