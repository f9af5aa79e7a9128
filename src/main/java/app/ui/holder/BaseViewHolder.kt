/*
 * Base for RecyclerView holders that show a row of book covers: a subclass supplies the image
 * views and the books, and loadImages pairs them in order. The activity field is read by the
 * subclasses' books getters and by the cover binding, so it must be set before loadImages runs.
 */
package app.ui.holder

import android.app.Activity
import android.view.View
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.catalog.model.Book
import app.catalog.model.R
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var activity: FragmentActivity

    abstract val imageViews: List<ImageView>

    abstract val books: List<Book>

    /**
     * Drawables are emptied first so that a reused holder does not show the previous row's covers
     * while the lookup runs.
     */
    fun loadImages(viewModel: ViewModel) {
        for (iv in imageViews) {
            iv.setImageDrawable(null)
        }
        // Look the books up off the main thread, then bind their covers on the view model scope
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            // The books getter is read once here, on the IO dispatcher, because subclasses query
            // the catalog source in it.
            val books = books

            // A launch without a dispatcher on viewModelScope runs on the main thread, where the
            // views may be touched.
            viewModel.viewModelScope.launch {
                val resources = activity.resources

                val moduleWidth = resources.getDimensionPixelSize(R.dimen.module)

                // zip stops at the shorter list: with four views and two books, only the first two
                // views get covers and the others stay empty.
                for ((book, view) in books.zip(imageViews)) {
                    val imageUrl = book.getImageUrlAtSize(moduleWidth)

                    if (imageUrl == null) {
                        view.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.default_book_image, null))
                    } else {
                        Glide.with(activity).load(imageUrl)
                            .placeholder(R.drawable.default_book_image)
                            .into(view)
                    }
                }
            }
        }
    }

    /**
     * Cancels any pending Glide request and releases the image for each view.
     */
    fun clearImages(activity: Activity) {
        for (iv in imageViews) {
            Glide.with(activity).clear(iv)
        }
    }
}
