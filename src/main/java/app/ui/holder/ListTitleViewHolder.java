package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;

import app.catalog.model.BookAdapter;
import app.catalog.model.BookList;
import app.catalog.cards.CollectionRowBinding;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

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
    Intrinsics.checkNotNullParameter(binding, "binding");
    Intrinsics.checkNotNullExpressionValue(binding.getRoot(), "binding.root");
    this.binding = binding;
  }

  /**
   * The four cover slots, in the order image1 to image4.
   */
  @Override
  public List<ImageView> getImageViews() {
    Intrinsics.checkNotNullExpressionValue(binding.image1, "binding.image1");
    Intrinsics.checkNotNullExpressionValue(binding.image2, "binding.image2");
    Intrinsics.checkNotNullExpressionValue(binding.image3, "binding.image3");
    Intrinsics.checkNotNullExpressionValue(binding.image4, "binding.image4");
    return CollectionsKt.listOf(binding.image1, binding.image2, binding.image3, binding.image4);
  }

  /**
   * @param list The book list.
   * @param activity The activity showing the card.
   * @param viewModel The view model used to load the cover images.
   * @param listener The listener notified when the card is clicked, or null.
   */
  public final void bindTitleOwner(FragmentActivity activity, final BookList list,
      final ViewModel viewModel, final BookAdapter.ItemEventListener listener) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(list, "list");
    Intrinsics.checkNotNullParameter(viewModel, "viewModel");

    // The base card is bound first. Title, owner, click listener and cover images are applied
    // after it.
    super.bind(activity, list);

    // Show the title of the list on the card
    TextView titleView = binding.title;
    Intrinsics.checkNotNullExpressionValue(titleView, "binding.title");
    titleView.setText(list.getName());

    // Show the owner of the list on the card
    TextView ownerView = binding.owner;
    Intrinsics.checkNotNullExpressionValue(ownerView, "binding.owner");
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
