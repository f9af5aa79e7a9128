/*
 * Holder for a genre card with its name and up to four book covers. bind sets the activity and
 * genre that the books getter needs, fills in the name, attaches a click listener when one is
 * given, then starts cover loading in the base class.
 */
package app.ui.holder

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import app.catalog.model.Book
import app.catalog.model.BookAdapter
import app.catalog.model.BookApp
import app.catalog.model.Genre
import app.catalog.cards.CollectionCardBinding

internal class MosaicViewHolder(
    private val binding: CollectionCardBinding
) :
    BaseViewHolder(binding.root) {
    lateinit var genre: Genre

    /**
     * A new list of the same four views on each read, so a card shows at most four covers.
     */
    override val imageViews: List<ImageView>
        get() = listOf(binding.image1, binding.image2, binding.image3, binding.image4)

    override val books: List<Book>
        get() {
            // Runs on the IO dispatcher inside loadImages; the !! throws if genreBooks returns
            // null.
            return (activity.application as BookApp).catalogSource.genreBooks(genre.slug, 0)!!
        }

    fun bind(activity: FragmentActivity, genre: Genre, viewModel: ViewModel, listener: BookAdapter.ItemEventListener?) {
        this@MosaicViewHolder.activity = activity
        this@MosaicViewHolder.genre = genre

        binding.name.text = genre.name


        if (listener != null) {
            itemView.setOnClickListener(GenreItemClickListener(listener, genre))
        }

        loadImages(viewModel)
    }

    private class GenreItemClickListener constructor(
        private val listener: BookAdapter.ItemEventListener,
        private val genre: Genre
    ) : View.OnClickListener {

        /**
         * A plain tap is reported through onItemLongClick, with the genre and null as arguments.
         */
        override fun onClick(view: View) {
            listener.onItemLongClick(genre, null)
        }
    }
}
