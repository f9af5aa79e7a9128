/*
 * Wraps an inflated add-card layout, a CardView root holding an image view, and checks when
 * binding that the image is present. inflate creates the view and hands it to bind, which either
 * returns a binding or throws.
 */
package app.catalog.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import app.catalog.model.R;

public final class AddCardBinding {
  private final CardView root;

  private AddCardBinding(CardView root, ImageView addImage) {
    this.root = root;
  }

  public CardView getRoot() {
    return root;
  }

  public static AddCardBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                       boolean attachToParent) {
    // Inflating unattached returns the card itself rather than the parent, and the parent still
    // supplies layout params, so attaching is then done by hand with addView.
    View view = inflater.inflate(R.layout.add_card, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static AddCardBinding bind(View rootView) {
    int id;
    missingId: {
      // The ID is stored before the lookup so the exception below can name it.
      id = R.id.add_image;
      ImageView addImage = rootView.findViewById(id);
      if (addImage == null) {
        break missingId;
      }

      return new AddCardBinding((CardView) rootView, addImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
