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
    public View d0(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // After recreation the work is rebuilt from the id saved in v0. The listener is not saved,
        // so it starts out null.
        if (savedInstanceState != null) {
            String workId = savedInstanceState.getString("workid");
            GutenbooksRepository source =  new GutenbooksRepository();
            work = source.findBook(workId);
        }

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.catalog_details, parent, false);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.listings);
        int minWidth = C().getDimensionPixelSize(R.dimen.triple_module);
        rv.setLayoutManager(new GridAutofitLayoutManager(p(), minWidth));
        // The listing is scoped to this work through its id and title.
        CatalogView cv = new CatalogView(100);
        cv.setMachineType(work.getId());
        cv.setSubtype(work.getTitle());

        CatalogSource source = ((BookApp) h().getApplication()).getCatalogSource();
        rv.setAdapter(new BookAdapter(source, cv, (BaseActivity) h(), view, listener));

        Dialog dialog = q1();
        dialog.setTitle(I(R.string.select_edition));

        return view;
    }

    @Override
    public void g0(){

        Dialog dialog = q1();
        if (dialog != null && D())
            dialog.setDismissMessage(null);
        super.g0();
    }

    @Override
    public void u0() {
        // Copies the current attributes and changes only the size, so the dialog fills the screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(q1().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        q1().getWindow().setAttributes(params);
        super.u0();
    }

    @Override
    public void v0(Bundle outState){
        // Only the work id is kept across recreation.
        outState.putString("workid", work.getId());
    }

    /**
     * Must run before the dialog is shown, since d0 reads work and listener. It also writes the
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

                if (callback == null) {
                    if (o instanceof Book) {
                        ((Book) o).addToBookshelf(EditionPickerDialog.this.h());
                    }
                } else {
                    callback.onItemLongClick(o, extras);
                }
                // The dialog closes after any long click, whether or not the item was a Book.
                EditionPickerDialog.this.n1();
                return true;
            }
        };
        work.saveWork();
        k1(true);

        return this;
    }
}
