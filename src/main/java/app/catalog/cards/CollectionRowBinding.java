/*
 * Binds a collection row layout. bind looks up seven children in order: a description, four
 * images, the owner and the title. It returns a binding holding the CardView root, the images, the
 * owner and the title, or throws naming the first ID not found. inflate builds the tree and
 * delegates to bind.
 */
package app.catalog.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.catalog.model.R;

public final class CollectionRowBinding {
  private final CardView root;

  public final ImageView image1;

  public final ImageView image2;

  public final ImageView image3;

  public final ImageView image4;

  public final TextView owner;

  public final TextView title;

  private CollectionRowBinding(CardView root, TextView description, ImageView image1,
      ImageView image2, ImageView image3, ImageView image4, TextView owner, TextView title) {
    this.root = root;
    this.image1 = image1;
    this.image2 = image2;
    this.image3 = image3;
    this.image4 = image4;
    this.owner = owner;
    this.title = title;
  }

  public CardView getRoot() {
    return root;
  }

  public static CollectionRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating unattached returns the row card rather than the parent, with the parent's layout
    // params; attaching is then done explicitly.
    View view = inflater.inflate(R.layout.collection_row, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static CollectionRowBinding bind(View rootView) {
    int id;
    missingId: {
      // id is reassigned before each lookup. If description is missing, the break leaves id at
      // R.id.description and no later lookups run.
      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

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

      id = R.id.owner;
      TextView owner = rootView.findViewById(id);
      if (owner == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a CardView, or ClassCastException is
      // thrown.
      return new CollectionRowBinding((CardView) rootView, description, image1, image2, image3,
          image4, owner, title);
    }
    // Reached only through a break, with id holding the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
