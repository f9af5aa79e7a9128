/*
 * Fills a person card with a name and portrait and, when a listener is given, makes a click start
 * a shared-element transition on the portrait. The transition name is fixed per holder and read
 * through the static accessors from inside the click listener. clearPortrait cancels Glide work on
 * the portrait view.
 */
package app.ui.holder;

import android.app.Activity;
import android.app.ActivityOptions;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.catalog.model.BookAdapter;
import app.catalog.model.Person;
import app.catalog.cards.PersonCardBinding;

import com.bumptech.glide.Glide;

import kotlin.jvm.internal.Intrinsics;

public final class PersonViewHolder extends RecyclerView.ViewHolder {
  private final PersonCardBinding binding;
  private final String transitionName;

  public PersonViewHolder(PersonCardBinding binding) {
    super(binding.root);
    Intrinsics.checkNotNullParameter(binding, "binding");
    this.binding = binding;
    // The same name is set on the portrait and passed to makeSceneTransitionAnimation, so both
    // sides of the transition match.
    this.transitionName = "cameo";
  }

  public static final PersonCardBinding getBinding(PersonViewHolder holder) {
    return holder.binding;
  }

  public static final String getTransitionName(PersonViewHolder holder) {
    return holder.transitionName;
  }

  public final void bindPerson(Activity activity, final Person person,
      final BookAdapter.ItemEventListener listener) {
    Intrinsics.checkNotNullParameter(person, "person");

    TextView nameView = binding.name;
    Intrinsics.checkNotNullExpressionValue(nameView, "binding.name");
    nameView.setText(person.getName());

    person.showImage(activity, binding.portrait);

    if (listener != null) {
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
          ImageView portrait = getBinding(PersonViewHolder.this).portrait;
          Intrinsics.checkNotNullExpressionValue(portrait, "binding.portrait");
          // Setting the name here, before the options are built, ties the portrait view to the
          // name the options carry.
          portrait.setTransitionName(getTransitionName(PersonViewHolder.this));

          ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity,
              getBinding(PersonViewHolder.this).portrait,
              getTransitionName(PersonViewHolder.this));

          // The options reach the listener as a Bundle, so the listener decides what to start with
          // them; the activity given to bindPerson supplies the window for the animation.
          listener.onItemLongClick(person, options.toBundle());
        }
      });
    }
  }

  public final void clearPortrait(Activity activity) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    Glide.with(activity).clear(binding.portrait);
  }
}
