/*
 * Feeds a RecyclerView from a CatalogSource in pages. The constructor starts page 0, each page's
 * result is appended on the main thread, and binding the last position asks for the next page. The
 * loading and complete flags allow at most one fetch at a time and stop fetching for good. A
 * generation counter lets reset discard fetches still running. The view's type, kind and machine
 * type choose which source method is called, and each item's class chooses the holder and layout
 * that bind it.
 */
package app.catalog.model;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.cards.AddCardBinding;
import app.catalog.cards.BookCardBinding;
import app.catalog.cards.CollectionCardBinding;
import app.catalog.cards.CollectionRowBinding;
import app.catalog.cards.PersonCardBinding;
import app.ui.holder.BaseViewHolder;
import app.ui.holder.BookViewHolder;
import app.ui.holder.CreateListHolder;
import app.ui.holder.ListNameViewHolder;
import app.ui.holder.ListTitleViewHolder;
import app.ui.holder.MosaicViewHolder;
import app.ui.holder.PersonViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one catalog view page by page: books, authors, genres or book lists, each bound by its
 * holder. Pages load off the main thread and are appended; where the source pages the view, the
 * next page is asked for when the last item is bound.
 */
public class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder. ADD_LIST
     * is also the fallback for any item of another class.
     */
    private static final int BOOK = 0;
    private static final int PERSON = 1;
    private static final int GENRE = 2;
    private static final int LIST_CARD = 3;
    private static final int LIST_ROW = 4;
    private static final int ADD_LIST = 5;

    /** What the list reports of its items; every method does nothing unless overridden. */
    public abstract static class ItemEventListener
    {
        /** A tap on an item; returns whether it was handled. */
        public boolean onItemLongClick(Object item, Bundle extras)
        {
            // Returns false by default, so an item counts as not handled unless a subclass says
            // otherwise.
            return false;
        }

        public void onCreateItemMenu(ContextMenu menu, Object item, ContextMenu.ContextMenuInfo menuInfo)
        {
        }
    }

    /** Opens a catalog view chosen from a menu. */
    public interface ItemSelectedListener
    {
        void onItemSelected(CatalogView view);
    }

    /** Builds and handles the context menu of a book. */
    public interface ContextMenuCallbacks
    {
        void buildContextMenu(ContextMenu menu, Object item, ContextMenu.ContextMenuInfo menuInfo);

        boolean onContextItemSelected(MenuItem item);

        void setItemSelectedListener(ItemSelectedListener listener);

        void post(Runnable runnable);
    }

    /** The scope in which the holders load their cover images. */
    public static class ImageViewModel extends ViewModel
    {
    }

    private final CatalogSource source;
    private final CatalogView view;
    private final BaseActivity activity;
    private final ItemEventListener listener;
    private final ViewModel viewModel;
    /**
     * Mixes Book, Person, Genre and BookList objects with the boxed ADD_LIST marker. It is changed
     * only on the main thread, in onPostExecute and reset.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Zero-based index of the page the next fetch asks for.
     */
    private int nextPage = 0;
    /**
     * True while a fetch is running, so a second call to loadNextPage returns at once.
     */
    private boolean loading = false;
    /**
     * Set once a page brings nothing more to fetch. Only reset clears it.
     */
    private boolean complete = false;
    /**
     * Raised by reset. A fetch whose captured value no longer matches this one is ignored.
     */
    private int generation = 0;

    public BookAdapter(CatalogSource source, CatalogView view, BaseActivity activity, ViewGroup root,
            ItemEventListener listener)
    {
        this.source = source;
        this.view = view;
        this.activity = activity;
        this.listener = listener;
        // Scoped to the activity, so every adapter of that activity shares one ImageViewModel and
        // it outlives configuration changes.
        viewModel = new ViewModelProvider(activity).get(ImageViewModel.class);
        loadNextPage();
    }

    /** Drops every item and loads the view again from its first page. */
    public void reset()
    {
        // Raising the generation first makes a fetch still in flight be dropped: a load started at
        // 0 returns after reset has made the counter 1, and its result is ignored.
        generation++;
        items.clear();
        nextPage = 0;
        // Cleared even though an old fetch may still be running, so the fresh load below can start
        // at once.
        loading = false;
        complete = false;
        notifyDataSetChanged();
        loadNextPage();
    }

    private boolean listsGenres()
    {
        // Genres are listed only while no machine type is set. A type-4 view with a genre slug as
        // machine type falls through in fetch and lists that genre's books through listBooks.
        return (view.getType() == 4 || view.getKind() == CatalogView.Kind.Genre) && view.getMachineType() == null;
    }

    private boolean listsAuthors()
    {
        return (view.getType() == 5 || view.getKind() == CatalogView.Kind.Person) && view.getMachineType() == null;
    }

    private boolean offersNewList()
    {
        // Only type-15 collection views get the "new list" card.
        return view.getKind() == CatalogView.Kind.Collection && view.getType() == 15;
    }

    private List<?> fetch(int page)
    {
        // The subtype is the search term, and a null subtype becomes "".
        String term = view.getSubtype() == null ? "" : view.getSubtype();
        if (listsGenres()) {
            return source.listGenres(term, page);
        }
        if (listsAuthors()) {
            return source.searchAuthors(term, page);
        }
        // Collections pass the view's machine type as the book id argument of listBooksIn.
        if (view.getKind() == CatalogView.Kind.Collection) {
            return source.listBooksIn(view, view.getMachineType(), page);
        }
        return source.listBooks(view, page);
    }

    private void loadNextPage()
    {
        // Keeps at most one fetch running, and none once the list is complete.
        if (loading || complete) {
            return;
        }
        loading = true;
        // Captured as finals, so the background fetch and onPostExecute see the page and
        // generation as they were when the load started.
        final int page = nextPage;
        final int loadGeneration = generation;
        new AsyncTask<Void, Void, List<?>>() {
            @Override
            protected List<?> doInBackground(Void... voids)
            {
                // Runs on a background thread, so the source's network or disk work stays off the
                // main thread.
                return fetch(page);
            }

            @Override
            protected void onPostExecute(List<?> result)
            {
                // A stale result leaves loading untouched, because reset has already cleared it
                // for the new load.
                if (loadGeneration != generation) {
                    return;
                }
                loading = false;
                nextPage = page + 1;
                // Stops paging on a null or empty page, or when the source says the view is not
                // paged. An unpaged view therefore loads one page and never fetches again.
                if (result == null || result.isEmpty() || !source.needsRemote(view)) {
                    complete = true;
                }
                int start = items.size();
                // The add-list marker is the boxed int 5, placed ahead of page 0's items.
                // getItemViewType maps it to ADD_LIST through its fallback.
                if (page == 0 && offersNewList()) {
                    items.add(ADD_LIST);
                }
                if (result != null) {
                    items.addAll(result);
                }
                // Notifies only the appended range; an empty page inserts a range of zero items.
                notifyItemRangeInserted(start, items.size() - start);
            }
        }.execute();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        Object item = items.get(position);
        if (item instanceof Book) {
            return BOOK;
        }
        if (item instanceof Person) {
            return PERSON;
        }
        if (item instanceof Genre) {
            return GENRE;
        }
        if (item instanceof BookList) {
            // A book list shows as a card inside type-15 views and as a row anywhere else.
            return view.getType() == 15 ? LIST_CARD : LIST_ROW;
        }
        // Reached only by the boxed ADD_LIST marker.
        return ADD_LIST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case BOOK:
                return new BookViewHolder(BookCardBinding.inflate(inflater, parent, false));
            case PERSON:
                return new PersonViewHolder(PersonCardBinding.inflate(inflater, parent, false));
            case GENRE:
                // Genre cards and list cards share one layout but use different holders.
                return new MosaicViewHolder(CollectionCardBinding.inflate(inflater, parent, false));
            case LIST_CARD:
                return new ListNameViewHolder(CollectionCardBinding.inflate(inflater, parent, false));
            case LIST_ROW:
                return new ListTitleViewHolder(CollectionRowBinding.inflate(inflater, parent, false));
            default:
                return new CreateListHolder(AddCardBinding.inflate(inflater, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        Object item = items.get(position);
        // Each cast depends on the holder class chosen for the same position in
        // onCreateViewHolder.
        if (holder instanceof BookViewHolder) {
            ((BookViewHolder) holder).bind((Book) item, activity, listener);
        } else if (holder instanceof PersonViewHolder) {
            ((PersonViewHolder) holder).bindPerson(activity, (Person) item, listener);
        } else if (holder instanceof MosaicViewHolder) {
            ((MosaicViewHolder) holder).bind(activity, (Genre) item, viewModel, listener);
        } else if (holder instanceof ListNameViewHolder) {
            ((ListNameViewHolder) holder).bindName(activity, (BookList) item, viewModel, listener);
        } else if (holder instanceof ListTitleViewHolder) {
            ((ListTitleViewHolder) holder).bindTitleOwner(activity, (BookList) item, viewModel, listener);
        } else {
            ((CreateListHolder) holder).bindAddToList(this, activity.getSupportFragmentManager());
        }
        // Binding the last item asks for the next page. With 20 items, binding position 19 loads
        // page nextPage, and loadNextPage returns at once while a fetch is running or the list is
        // complete.
        if (position == items.size() - 1) {
            loadNextPage();
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
    {
        // Clears the holder's images when it is recycled. Holders of none of these three classes
        // keep theirs.
        if (holder instanceof BookViewHolder) {
            ((BookViewHolder) holder).clearCover(activity);
        } else if (holder instanceof PersonViewHolder) {
            ((PersonViewHolder) holder).clearPortrait(activity);
        } else if (holder instanceof BaseViewHolder) {
            ((BaseViewHolder) holder).clearImages(activity);
        }
    }
}
