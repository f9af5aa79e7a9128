/*
 * Fills one book card in a RecyclerView from a Book and wires its clicks. bind sets the cover,
 * title, author and language line, then either a progress bar or the rating and price, then the
 * download icon and star. A click runs openBookDetails, which lets the listener claim the event
 * before falling back to a shared-element transition on the cover. clearCover cancels the Glide
 * load that bind started on the same cover view.
 */
package app.ui.holder;

import android.app.Activity;
import android.app.ActivityOptions;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.catalog.model.Book;
import app.catalog.model.BookAdapter;
import app.catalog.model.R;
import app.catalog.cards.BookCardBinding;

public class BookViewHolder extends RecyclerView.ViewHolder {

  private final BookCardBinding binding;

  public BookViewHolder(BookCardBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }

  /**
   * The listener sees the book first, and a true return means it handled the click, so the default
   * opening is skipped. With no listener, or a false return, the cover gets the same transition
   * name that is passed to makeSceneTransitionAnimation, so the animation can pair the views.
   */
  private void openBookDetails(final BookAdapter.ItemEventListener listener,
      final Book book, final FragmentActivity activity, final View view) {
    boolean result = false;
    if (listener != null) {
      result = listener.onItemLongClick(book, null);
    }
    if (!result) {
      binding.coverImage.setTransitionName("album_cover_details");
      ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity,
          binding.coverImage, "album_cover_details");
      book.openWithOptions(activity, options);
    }
  }

  public void bind(final Book book, final FragmentActivity activity,
      final BookAdapter.ItemEventListener listener) {
    // Asks for a cover sized to the double_module dimension in pixels; a null URL falls back to
    // the default image below.
    String imageUrl =
        book.getImageUrlAtSize(activity.getResources().getDimensionPixelSize(R.dimen.double_module));
    itemView.setOnClickListener(
        (view) -> openBookDetails(listener, book, activity, view));

    if (listener != null) {
      itemView.setOnCreateContextMenuListener(
          (menu, view, menuInfo) -> listener.onCreateItemMenu(menu, book, menuInfo));
    }

    if (imageUrl != null) {
      Glide.with(activity).load(imageUrl).placeholder(R.drawable.default_book_image).into(binding.coverImage);
    } else {
      binding.coverImage.setImageResource(R.drawable.default_book_image);
    }

    binding.bookName.setText(book.getTitle());
    binding.authorName.setText(book.getAuthorsText());

    if (book.getLanguage() == null) {
      binding.readerName.setVisibility(View.GONE);
    } else {
      binding.readerName.setVisibility(View.VISIBLE);
      String readByFormat = activity.getResources().getString(R.string.read_by);
      binding.readerName.setText(String.format(readByFormat, book.getLanguage()));
    }

    double progress = 0.0;
    if (book.isDownloaded()) {
      // Progress comes from getDuration only for downloaded books, e.g. a duration of 0.25 gives
      // 25; otherwise it stays 0 and the rating and price branch runs.
      progress = 100 * book.getDuration();
    }

    if (progress > 0) {
      binding.price.setVisibility(View.GONE);
      binding.ratingBar.setVisibility(View.GONE);

      // Show the progress as a percentage
      binding.progressBar.setVisibility(View.VISIBLE);
      // The cast truncates, so 25.9 shows as 25.
      binding.progressBar.setProgress((int) progress);
    } else {
      // Hide the progress bar
      binding.progressBar.setVisibility(View.GONE);
      double rating = book.getRating();
      if (rating > 0) {
        binding.ratingBar.setVisibility(View.VISIBLE);
        binding.ratingBar.setRating((float) rating);
      } else {
        // INVISIBLE rather than GONE keeps the rating bar's space in the layout when there is no
        // rating.
        binding.ratingBar.setVisibility(View.INVISIBLE);
      }

      // The description appears in the price view only when the book is not a favorite and
      // getProgress is 0.
      if (!book.isFavorite()) {
        if (book.getProgress() != 0) {
          binding.price.setVisibility(View.GONE);
        } else {
          binding.price.setText(book.getDescription());
          binding.price.setVisibility(View.VISIBLE);
        }
      } else {
        binding.price.setVisibility(View.GONE);
      }
    }

    // No tracks hides the icon, exactly one shows ic_sd, and any other count, negatives included,
    // shows ic_sd_part.
    switch (book.getTrackCount()) {
      case 0:
        binding.downloadedIcon.setVisibility(View.GONE);
        break;
      case 1:
        binding.downloadedIcon.setImageResource(R.drawable.ic_sd);
        binding.downloadedIcon.setVisibility(View.VISIBLE);
        break;
      default:
        binding.downloadedIcon.setImageResource(R.drawable.ic_sd_part);
        binding.downloadedIcon.setVisibility(View.VISIBLE);
        break;
    }

    if (book.isStarred()) {
      binding.star.setVisibility(View.VISIBLE);
    } else {
      // Need to set this to invisible to maintain the alignment
      binding.star.setVisibility(View.INVISIBLE);
    }
  }

  public void clearCover(final Activity activity) {
    Glide.with(activity).clear(binding.coverImage);
  }
}
