/*
 * Builds the long-press menu for a book in a list and carries out the chosen item.
 * buildContextMenu stores the book it is given in a field, and onContextItemSelected acts on that
 * same book, so for any one item the two must be called in that order. Menu ids 0 to 7 cover open,
 * download, remove download, star, unstar, related books, same author and a search by the book's
 * language. Searches are not opened here; they are handed to the listener set through
 * setItemSelectedListener as a new CatalogView.
 */
package biz.teltaren.gutebooks;

import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.catalog.model.Book;
import app.catalog.model.BookAdapter;
import app.catalog.model.BookApp;
import app.catalog.model.CatalogView;
import app.catalog.model.Person;

import java.util.List;

class ContextMenuHandler implements BookAdapter.ContextMenuCallbacks {
	
	/**
	 * Set by buildContextMenu and read by every later action; while it is null, choosing an item
	 * does nothing.
	 */
	private Book book;
	/**
	 * Must be set before item 5, 6 or 7 is chosen, since those call it with no null check.
	 */
	private BookAdapter.ItemSelectedListener callback;
	private final FragmentActivity fragment;
	
	ContextMenuHandler(FragmentActivity fragment) {
		this.fragment = fragment;
	}
	
	private void onAuthorSelected(List<Person> authors, DialogInterface dialog, int item) {
		Person author = authors.get(item);
		searchAuthor(author);
	}
	
	private void deleteDownloadedFiles(DialogInterface dialog, int item) {
		book.removeDownload();
	}
	
	private void searchAuthor(Person author) {
		// A type-5 view holding the author's name and id, passed to the listener instead of being
		// opened here.
		CatalogView view = new CatalogView(5);
		view.setSubtype(author.getName());
		view.setMachineType(author.getId());
		callback.onItemSelected(view);
	}

	private void confirmDeleteFiles() {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(fragment, R.style.LVDialogTheme);
		builder.setMessage(fragment.getString(R.string.delete_files))
		.setCancelable(false).setPositiveButton(fragment.getString(R.string.yes),
				(dialog, id) -> deleteDownloadedFiles(dialog, id))
		.setNegativeButton(fragment.getString(R.string.no), (dialog, id) -> dialog.cancel());
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void buildContextMenu(ContextMenu menu, Object book0, ContextMenu.ContextMenuInfo menuInfo) {
		book = (Book) book0;
		if (book == null) {
			return;
		}
		menu.add(0, 0, 0, R.string.open);
		// Download shows unless the track count is exactly 1, and remove shows unless it is 0; for
		// example, a count of 3 shows both.
		if (book.getTrackCount() != 1) {
			menu.add(0, 1, 1, R.string.download);
		}
		if (book.getTrackCount() != 0) {
			menu.add(0, 2, 2, R.string.remove_download);
		}
		if (book.isStarred()) {
			menu.add(0, 4, 4, R.string.unstar_book);
		} else {
			menu.add(0, 3, 3, R.string.star_book);
		}
		List<CatalogView> books = BookApp.getInstance().getBookshelves();
		// Related books is offered only when some bookshelf has type 9, the same type that item 5
		// builds; the break keeps it from being added twice.
		for (CatalogView v : books) {
			if (v.getType() == 9) {
				menu.add(0, 5, 5, R.string.related_books);
				break;
			}
		}
		List<Person> authors = book.getAuthors();
		if (authors != null && !authors.isEmpty()) {
			menu.add(0, 6, 6, R.string.same_author);
		}
		if (book.getLanguage() != null) {
			menu.add(0, 7, 7, R.string.same_reader);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (book != null) {
			switch (item.getItemId()) {
			case 0:
				book.open(fragment);
				break;
			case 1:
				book.download(fragment);
				break;
			case 2:
				book.removeDownload();
				break;
			case 3:
				book.star(fragment);
				break;
			case 4:
				// Unstarring a book that has tracks also asks whether to delete them, but the
				// unstar itself happens at once, whatever the answer.
				if (book.getTrackCount() != 0) {
					confirmDeleteFiles();
				}
				book.unstar();
				break;
			case 5:
				CatalogView view = new CatalogView(9);
				view.setSubtype(book.getTitle());
				view.setMachineType(book.getId());
				callback.onItemSelected(view);
				break;
			case 6:
				List<Person> authors = book.getAuthors();
				if (authors != null) {
					// A single author is searched straight away, several open a picker whose
					// choice is then searched, and an empty list does nothing.
					if (authors.size() == 1) {
						searchAuthor(authors.get(0));
					}
					if (authors.size() > 1) {
						String[] labels = new String[authors.size()];
						for (int i = 0; i < authors.size(); i++) {
							labels[i] = authors.get(i).getName();
						}
						AlertDialog.Builder builder = new MaterialAlertDialogBuilder(fragment, R.style.LVDialogTheme);
						builder.setTitle(R.string.select_author)
						.setItems(labels,
								(dialog, which) -> onAuthorSelected(authors, dialog, which));
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
				break;
			case 7:
				view = new CatalogView(10);
				view.setSubtype(book.getLanguage());
				view.setMachineType(book.getLanguage());
				callback.onItemSelected(view);
				break;
			default:
				// Any id outside 0 to 7 throws.
				throw new UnsupportedOperationException("Unknown context menu id: " + item.getItemId());
			}
		}
		// Returns true even when book is null, so the selection always counts as handled.
		return true;
	}

	@Override
	public void setItemSelectedListener(BookAdapter.ItemSelectedListener listener) {
		callback = listener;
	}

	@Override
	public void post(Runnable runnable) {
	}

}
