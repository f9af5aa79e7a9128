package app.catalog.model;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for the name of a book list: a new one when bookList is null, else the given one, whose
 * name is changed (or, for a list that is not editable, copied under the new name).
 */
public class EditListFragment extends DialogFragment
{
    public BookList bookList;
    private SaveListener saveListener;

    public interface SaveListener
    {
        void onListSaved(BookList list);
    }

    public void setSaveListener(SaveListener saveListener)
    {
        this.saveListener = saveListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final EditText name = new EditText(requireContext());
        if (bookList != null) {
            name.setText(bookList.getName());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.list_name)
                .setView(name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> save(name.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void save(String name)
    {
        String id = bookList != null && bookList.isEditable() ? bookList.getId() : null;
        BookList saved = new BookList(id, name, bookList != null ? bookList.getOwner() : null, true);
        BookApp.getInstance().saveList(saved.toView());
        if (saveListener != null) {
            saveListener.onListSaved(saved);
        }
    }
}
