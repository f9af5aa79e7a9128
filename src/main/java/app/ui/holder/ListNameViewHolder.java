package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;

import app.catalog.model.BookAdapter;
import app.catalog.model.BookList;
import app.catalog.cards.CollectionCardBinding;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Show a list of books with its name and images of the book covers.
 */
public final class ListNameViewHolder extends ListViewHolder {
  private final CollectionCardBinding binding;

  /**
   * @param binding the binding for the view associated with this holder.
   */
  public ListNameViewHolder(CollectionCardBinding binding) {
    super(binding.root);
    Intrinsics.checkNotNullParameter(binding, "binding");
    Intrinsics.checkNotNullExpressionValue(binding.root, "binding.root");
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
  public final void bindName(FragmentActivity activity, final BookList list,
      final ViewModel viewModel, final BookAdapter.ItemEventListener listener) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(list, "list");
    Intrinsics.checkNotNullParameter(viewModel, "viewModel");

    // The base card is bound first. The name, click listener and cover images are applied after
    // it.
    super.bind(activity, list);

    // Show the name of the list on the card
    TextView nameView = binding.name;
    Intrinsics.checkNotNullExpressionValue(nameView, "binding.name");
    nameView.setText(list.getName());

    // With a null listener no click listener is set here, so a recycled card keeps any listener
    // from an earlier bind.
    if (listener != null) {
      itemView.setOnClickListener(new ListNameClickListener(listener, list));
    }

    loadImages(viewModel);
  }

  /**
   * Notifies the listener when the list card is clicked.
   */
  static final class ListNameClickListener implements View.OnClickListener {
    final BookAdapter.ItemEventListener listener;
    final BookList list;

    ListNameClickListener(BookAdapter.ItemEventListener listener, BookList list) {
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
