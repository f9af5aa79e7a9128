/*
 * Holds the card that starts a new book list: bindAddToList attaches a click listener that opens
 * an EditListFragment and, once a list is saved, resets the adapter passed in.
 */
package app.ui.holder;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.model.BookAdapter;
import app.catalog.model.EditListFragment;
import app.catalog.model.BookList;
import app.catalog.cards.AddCardBinding;

import kotlin.jvm.internal.Intrinsics;

/**
 * Allow the user to create a new list.
 */
public final class CreateListHolder extends RecyclerView.ViewHolder {

  public CreateListHolder(AddCardBinding binding) {
    super(binding.getRoot());

    Intrinsics.checkNotNullParameter(binding, "binding");
  }

  public final void bindAddToList(final BookAdapter adapter,
      final FragmentManager fragmentManager) {
    Intrinsics.checkNotNullParameter(adapter, "adapter");
    Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");

    // Binding again replaces the previous click listener, so the adapter and fragment manager come
    // from the latest bind call.
    itemView.setOnClickListener(new CreateListClickListener(adapter, fragmentManager));
  }

  static final class CreateListClickListener implements View.OnClickListener {
    final BookAdapter adapter;
    final FragmentManager fragmentManager;

    CreateListClickListener(BookAdapter adapter, FragmentManager fragmentManager) {
      this.adapter = adapter;
      this.fragmentManager = fragmentManager;
    }

    @Override
    public final void onClick(View view) {
      // A new fragment is built on every click, and its save listener holds the adapter captured
      // at bind time.
      EditListFragment fragment = new EditListFragment();
      fragment.setSaveListener(new EditListFragment.SaveListener() {

        @Override
        public final void onListSaved(BookList list) {
          // Refresh the adapter so that it includes the new list
          adapter.reset();
        }
      });
      // Adds the fragment through the given manager under the tag CREATE_LIST.
      fragment.show(fragmentManager, "CREATE_LIST");
    }
  }
}
