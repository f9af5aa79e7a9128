/*
 * A full-screen dialog that lists a work's editions in a grid, through a BookAdapter. showEditions
 * must be called before the dialog is shown. It stores the work and wraps the caller's callback in
 * a listener that dismisses the dialog after a long click. It also saves the work row and retains
 * the fragment across recreation. Only the work id survives in saved state, so a recreated dialog
 * reloads the work from a repository while its listener stays null.
 */
package biz.teltaren.gutebooks;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import biz.teltaren.catalogbase.support.GridAutofitLayoutManager;

import app.catalog.model.BaseActivity;
import app.catalog.model.BookAdapter;
import app.catalog.model.Book;
import app.catalog.model.BookApp;
import app.catalog.model.CatalogSource;
import app.catalog.model.CatalogView;

/** Dialog for choosing one of a work's editions */
public class EditionPickerDialog extends DialogFragment {
    private EBookWork work;
    private BookAdapter.ItemEventListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // After recreation the work is rebuilt from the id saved in onSaveInstanceState. The listener is not saved,
        // so it starts out null.
        if (savedInstanceState != null) {
            String workId = savedInstanceState.getString("workid");
            // A fresh repository instance is used to look the work up by the saved id.
            GutenbooksRepository source =  new GutenbooksRepository();
            work = source.findWork(workId);
        }

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.catalog_details, parent, false);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.listings);
        int minWidth = getResources().getDimensionPixelSize(R.dimen.triple_module);
        rv.setLayoutManager(new GridAutofitLayoutManager(getContext(), minWidth));
        // The work id and title are passed to the catalog view so the adapter lists this work's
        // editions.
        CatalogView cv = new CatalogView(100);
        cv.setMachineType(work.getId());
        cv.setSubtype(work.getTitle());

        CatalogSource source = ((BookApp) getActivity().getApplication()).getCatalogSource();
        rv.setAdapter(new BookAdapter(source, cv, (BaseActivity) getActivity(), view, listener));

        Dialog dialog = getDialog();
        dialog.setTitle(getString(R.string.select_edition));

        return view;
    }

    @Override
    public void onDestroyView(){

        Dialog dialog = getDialog();
        // For a retained dialog, clearing the dismiss message stops the teardown of the view from
        // also dismissing the dialog fragment.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // The current window attributes are copied first so only the size changes, to fill the
        // screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Only the work id is saved; onCreateView uses it to rebuild the work.
        outState.putString("workid", work.getId());
    }

    /**
     * Must run before the dialog is shown, since onCreateView reads work and listener. It also writes the
     * work row first. Returns this for chaining.
     */
    public EditionPickerDialog showEditions(EBookWork work, final BookAdapter.ItemEventListener callback) {
        this.work = work;
        listener = new BookAdapter.ItemEventListener() {
            @Override
            public void onCreateItemMenu(ContextMenu contextMenu, Object o, ContextMenu.ContextMenuInfo contextMenuInfo) {
                if (callback != null) {
                    callback.onCreateItemMenu(contextMenu, o, contextMenuInfo); } }

            @Override
            public boolean onItemLongClick(Object o, Bundle extras) {

                // Without a callback the long-clicked book is opened directly. In either case the
                // dialog is dismissed afterwards and the click is reported as handled.
                if (callback == null) {
                    if (o instanceof Book) {
                        ((Book) o).open(EditionPickerDialog.this.getActivity());
                    }
                } else {
                    callback.onItemLongClick(o, extras);
                }
                EditionPickerDialog.this.dismiss();
                return true;
            }
        };
        work.saveWork();
        // Keeps this fragment, with its work and listener, across activity recreation.
        setRetainInstance(true);

        return this;
    }
}
