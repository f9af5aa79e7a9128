/*
 * Binds a person card layout holding a name text view and a portrait image view. Both are exposed
 * as public fields along with the CardView root, and bind throws naming the first missing ID.
 */
package app.catalog.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.catalog.model.R;

public final class PersonCardBinding {
  public final TextView name;

  public final ImageView portrait;

  public final CardView root;

  private PersonCardBinding(CardView rootView, TextView name, ImageView portrait, CardView root) {
    this.name = name;
    this.portrait = portrait;
    this.root = root;
  }

  public static PersonCardBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating unattached returns the card itself, with the parent's layout params; addView
    // attaches it only when asked.
    View view = inflater.inflate(R.layout.person_card, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static PersonCardBinding bind(View rootView) {
    int id;
    missingId: {
      // Name is checked before portrait, so if both are absent the message names R.id.name.
      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.portrait;
      ImageView portrait = rootView.findViewById(id);
      if (portrait == null) {
        break missingId;
      }

      // The card itself becomes the root field; a non-CardView layout root throws
      // ClassCastException.
      CardView root = (CardView) rootView;
      return new PersonCardBinding((CardView) rootView, name, portrait, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
