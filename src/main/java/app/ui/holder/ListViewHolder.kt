/*
 * Base holder for a row showing one book list: bind stores the activity and list and registers the
 * holder as the row's context menu listener, so bind must run before the menu opens or covers
 * load. Editable lists offer delete and edit, while other lists offer only copy, which opens the
 * same edit dialog. A delete or a save sends a local broadcast so the rest of the app can react.
 */
package app.ui.holder

import android.content.Intent
import android.view.ContextMenu
import android.view.Menu
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.catalog.model.Book
import app.catalog.model.BookApp
import app.catalog.model.BookList
import app.catalog.model.EditListFragment
import app.catalog.model.R
import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal abstract class ListViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnCreateContextMenuListener {
    lateinit var list: BookList

    private val EDIT_ID = 1

    private val DELETE_ID = 2

    private val COPY_ID = 3

    /**
     * Looked up by list id on each read; the !! throws if the catalog source returns null.
     */
    override val books: List<Book>
        get() {
            return (activity.application as BookApp).catalogSource.listBooks(list.id)!!
        }

    override fun onCreateContextMenu(menu: ContextMenu, view: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        if (list.isEditable) {
            // The order values 1 and 2 place delete above edit in the menu.
            menu.add(Menu.FIRST, DELETE_ID, 1, R.string.delete)
                .setOnMenuItemClickListener {
                    deleteList(list)
                    true
                }
            menu.add(Menu.FIRST, EDIT_ID, 2, R.string.edit)
                .setOnMenuItemClickListener {
                    editList(list)
                    true
                }
        } else {
            // Copy reuses editList, so a non-editable list is handed to the same dialog as an
            // editable one.
            menu.add(Menu.FIRST, COPY_ID, 3, R.string.copy)
                .setOnMenuItemClickListener {
                    editList(list)
                    true
                }
        }
    }

    fun bind(activity: FragmentActivity, list: BookList) {
        this.activity = activity
        this.list = list

        itemView.setOnCreateContextMenuListener(this)
    }

    fun deleteList(list: BookList) {
        // The broadcast follows at once, without waiting on anything from delete().
        list.delete()

        sendStarNotification()
    }

    fun editList(list: BookList) {
        EditListFragment().apply {
            bookList = list

            // The notification is sent only from the save callback, so closing the dialog without
            // saving broadcasts nothing.
            setSaveListener(object : EditListFragment.SaveListener {
                override fun onListSaved(savedList: BookList) {
                    sendStarNotification()
                }
            })
        }.show(
            activity.supportFragmentManager,
            "list_dialog"
        )
    }

    private fun sendStarNotification() {
        // LocalBroadcastManager delivers this intent only to receivers registered inside this
        // app's process.
        val intent = Intent("biz.teltaren.librivox.STAR_NOTIFICATION")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
    }
}
