package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.s;

import app.catalog.model.BookAdapter;
import app.catalog.model.BookList;
import app.catalog.cards.CollectionRowBinding;

import java.util.List;

/**
 * Show a list of books with its title, its owner and images of the book covers.
 */
public final class ListTitleViewHolder extends ListViewHolder {
  private final CollectionRowBinding binding;

  /**
   * @param binding the binding for the view associated with this holder.
   */
  public ListTitleViewHolder(CollectionRowBinding binding) {
    super(binding.getRoot());
    h.a0.d.g_2.e(binding, "binding");
    h.a0.d.g_2.d(binding.getRoot(), "binding.root");
    this.binding = binding;
  }

  /**
   * The four cover slots, in the order image1 to image4.
   */
  @Override
  public List<ImageView> getImageViews() {
    h.a0.d.g_2.d(binding.image1, "binding.image1");
    h.a0.d.g_2.d(binding.image2, "binding.image2");
    h.a0.d.g_2.d(binding.image3, "binding.image3");
    h.a0.d.g_2.d(binding.image4, "binding.image4");
    return h.v.g_2.c(binding.image1, binding.image2, binding.image3, binding.image4);
  }

  /**
   * @param list The book list.
   * @param activity The activity showing the card.
   * @param viewModel The view model used to load the cover images.
   * @param listener The listener notified when the card is clicked, or null.
   */
  public final void bindTitleOwner(androidx.fragment.app.c_2 activity, final BookList list,
      final s viewModel, final BookAdapter.ItemEventListener listener) {
    h.a0.d.g_2.e(activity, "activity");
    h.a0.d.g_2.e(list, "list");
    h.a0.d.g_2.e(viewModel, "viewModel");

    // The base card is bound first. Title, owner, click listener and cover images are applied
    // after it.
    super.bind(activity, list);

    // Show the title of the list on the card
    TextView titleView = binding.title;
    h.a0.d.g_2.d(titleView, "binding.title");
    titleView.setText(list.getName());

    // Show the owner of the list on the card
    TextView ownerView = binding.owner;
    h.a0.d.g_2.d(ownerView, "binding.owner");
    // A null owner leaves this view empty rather than hidden.
    ownerView.setText(list.getOwner());

    // With a null listener no click listener is set here, so a recycled card keeps any listener
    // from an earlier bind.
    if (listener != null) {
      itemView.setOnClickListener(new ListTitleClickListener(listener, list));
    }

    loadImages(viewModel);
  }

  /**
   * Notifies the listener when the list card is clicked.
   */
  static final class ListTitleClickListener implements View.OnClickListener {
    final BookAdapter.ItemEventListener listener;
    final BookList list;

    ListTitleClickListener(BookAdapter.ItemEventListener listener, BookList list) {
      this.listener = listener;
      this.list = list;
    }

    @Override
    public final void onClick(View view) {
      // A plain click is reported through onItemLongClick, with null in place of an options
      // bundle.
      listener.onItemLongClick(list, null);
    }
  }
}
