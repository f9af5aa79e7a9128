/*
 * Shows a book in a web view in one of two modes. Graphics mode loads the edition's reader URL
 * through BookPageClient. Text mode finds a local epub, or starts a download dialog when it is
 * absent, parses it on a background thread with epublib and serves it through BookResourceClient
 * to a pager page. onCreate resolves the book id from the intent, loads the Edition in the
 * background and calls loadBook only if the activity is already resumed. PagingListener receives
 * section and page events from the web view and copies them into currentPage, sectionPage, the
 * chapter label and the seek bar, and onPause writes them back as progress. The previous and next
 * buttons step through sections, and at either end they offer the adjacent volume, which starts a
 * new ReaderActivity for the same book.
 */
package biz.teltaren.gutebooks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Lifecycle;

import biz.teltaren.catalogbase.support.Log;

import app.catalog.model.BaseActivity;
import app.catalog.model.BookAdapter;
import app.catalog.model.BookApp;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.common.api.GoogleApiClient;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TitledResourceReference;
import nl.siegmann.epublib.epub.EpubReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderActivity extends BaseActivity implements TocFragment.TocItemListener {

    private BookWebView webView;
    private Edition book;
    /**
     * Zero-based index of the section being shown, set in PagingListener.updateSectionUi; compared
     * with pageCount to decide whether next and previous stay inside the volume.
     */
    private long currentPage;
    /**
     * Number of spine entries in the parsed epub; it is assigned only on the text-mode path of
     * loadBook.
     */
    private long pageCount;
    /**
     * Page within the current section; reset to 0 on every section change and saved with
     * currentPage in onPause in text mode.
     */
    private long sectionPage;
    private WebViewClient webViewClient;
    private Book loadedBook = null;
    /**
     * Starts true but is overwritten from the edition in loadBook and flipped by the display-mode
     * menu item.
     */
    private boolean graphicsMode = true;
    private Menu optionsMenu;
    /**
     * Kept in step both by showChrome and hideChrome and by the system UI visibility listener, so
     * toggleChrome picks the right direction after the system shows the bars itself.
     */
    private boolean chromeVisible;
    private PagingListener pagingListener;
    /**
     * Static, so the cache outlives this instance and is shared across instances; loadBook clears
     * it each time a new epub is parsed.
     */
    private static Map<Integer, String> sectionTitles;
    private GoogleApiClient appIndexClient;
    /**
     * Set in updateAppIndex; onStop ends it only when it is non-null, which covers a stop before
     * the book finished loading.
     */
    private Action viewAction;

    /**
     * Walks the TOC depth first, putting each entry before its children, so a later put for the
     * same resource id wins. A chapter on file c1 with a child anchor "Part A" in the same file
     * yields c1 -> "Part A".
     */
    private Map<String, String> flattenToc(List<TOCReference> itemList) {
        Map<String, String> result = new HashMap<>();
        for (TOCReference item: itemList) {
            result.put(item.getResourceId(), item.getTitle());
            result.putAll(flattenToc(item.getChildren()));
        }
        return result;
    }


    /**
     * The view is set to GONE only in onAnimationEnd, so the fade stays visible and the bar stops
     * taking space only once it has faded out.
     */
    private void fadeOutNavbar() {

        final View navBar = findViewById(R.id.navbar);
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                navBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        navBar.startAnimation(anim);


    }


    /**
     * A clear FULLSCREEN bit means the status bar is shown, for example after a swipe reveals it
     * under immersive mode, so chromeVisible becomes true without showChrome running.
     */
    private void onSystemUiVisibilityChange(int visibility) {


        chromeVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;


    }

    /**
     * Moves within the volume while a later section exists. With pageCount 10 and currentPage 9,
     * 10 < 10 fails, so it offers the next volume instead.
     */
    private void onNextClicked(View v) {
        if (currentPage + 1 < pageCount) {
            webView.nextSection();
        } else {
            changeVolume(1);
        }

    }

    /**
     * At section 0 there is no earlier section in this volume, so it offers the previous volume.
     */
    private void onPreviousClicked(View v) {
        if (currentPage > 0) {
            webView.priorSection();
        } else {
            changeVolume(-1);
        }
    }

    /**
     * Opens the store listing for the app through a market: URI, then closes the dialog.
     */
    private void openLibrivoxStore(DialogInterface dialog, int which) {
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=app.librivox.android")));

        dialog.dismiss();

    }

    /**
     * changeVolume has already checked that index + i is inside fileIds. Progress is reset to 0, 0
     * so the new volume opens at its start, and a new ReaderActivity is launched for the same book
     * id.
     */
    private void confirmVolumeChange(List<String> fileIds, int index, int i, DialogInterface dialog, int id) {
        String newVolume = fileIds.get(index + i);
        book.setVolume(newVolume);
        book.setProgress(0, 0);
        Intent intent = new Intent(this, ReaderActivity.class);
        intent.putExtra("bookid", book.getId());
        startActivity(intent);
        dialog.dismiss();
    }







    /**
     * which is the tapped row, and the rows map one to one onto fileIds. The reader restarts only
     * when the chosen volume differs from the current one or none is set; picking the current
     * volume just closes the dialog.
     */
    private void selectVolume(List<String> fileIds, DialogInterface dialog, int which) {
        String newVolume = fileIds.get(which);
        String oldVolume = book.getVolume();
        if (oldVolume == null || !oldVolume.equals(newVolume)) {
            book.setVolume(newVolume);
            book.setProgress(0, 0);
            Intent intent = new Intent(this, ReaderActivity.class);
            intent.putExtra("bookid", book.getId());
            startActivity(intent);
        }

        dialog.dismiss();
    }

    /**
     * Builds a web URI and a matching android-app URI from the package name and the book id, and
     * starts a ViewAction on them. onStop ends that action and disconnects the client.
     */
    private void updateAppIndex() {
      String title = book.getTitle();

      String appPackage = getPackageName();

      // create URIs for this book

      String webPath = "http://www.reader-site.example/book/" + book.getId();

      Uri webUri = Uri.parse(webPath);

      String appPath = "android-app://" + appPackage + "/http/www.reader-site.example/book/" + book
              .getId();
      Uri appUri = Uri.parse(appPath);

        // The client is connected here rather than in onCreate, so it connects only once a book
        // has been found.
        appIndexClient.connect();
        viewAction = Action.newAction("http://schema.org/ViewAction", title, webUri, appUri);
        AppIndex.AppIndexApi.start(appIndexClient, viewAction);
      }


    /**
     * The repository lookup runs on a background thread, and the edition dialog is shown from
     * onPostExecute on the UI thread.
     */
    private void showEditionDialog() {
        new AsyncTask<Void, Void, EBookWork>() {
            @Override
            protected EBookWork doInBackground(Void... params) {
                // Casts the application's catalog source to GutenbooksRepository to reach
                // findWork.
                GutenbooksRepository repo = (GutenbooksRepository)(((GuteBooksApp)getApplication()).getCatalogSource());
                return repo.findWork(book.getWorkId());

            }

            @Override
            protected void onPostExecute(EBookWork work) {
                // An anonymous listener with no overrides, passed because showLoadingDialog takes
                // one.
                BookAdapter.ItemEventListener listener = new BookAdapter.ItemEventListener() {};
                work.showLoadingDialog(ReaderActivity.this, listener);
            }


        }.execute();
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu. The display-mode item is
     * labelled with the mode it would switch to, search shows only in graphics mode, and contents
     * shows only in text mode.
     */
    private void updateMenuItems() {
        if (optionsMenu!= null) {
            MenuItem displayModeItem = optionsMenu.findItem(R.id.action_display_mode);
            MenuItem seachItem = optionsMenu.findItem(R.id.action_search);
            MenuItem tocItem = optionsMenu.findItem(R.id.action_contents);
            if (graphicsMode) {
                displayModeItem.setTitle(R.string.text_mode);
                seachItem.setVisible(true);
                tocItem.setVisible(false);
            } else {
                displayModeItem.setTitle(R.string.graphics_mode);
                seachItem.setVisible(false);
                tocItem.setVisible(true);
            }

        }

    }


    /**
     * The layout flags are kept so content stays laid out under the bars, and leaving out the hide
     * flags brings the status and navigation bars back.
     */
    private void showChrome() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;


        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);




        // Graphics mode has no native navbar to show; instead it collapses the navigation inside
        // the web page.
        if (graphicsMode) {
            webView.collapseBottomNav();
        } else {
            // navbar is fading in only when using text resources
            final View navBar = findViewById(R.id.navbar);
            final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Made visible when the animation starts, because fadeOutNavbar left it GONE
                    // and a GONE view would not show the fade.
                    navBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });
            navBar.startAnimation(anim);

        }

        chromeVisible = true;
    }

    /**
     * Builds one label per file id, numbered from 1, such as "Volume 1" and "Volume 2" for two
     * files; a row's position is its index into fileIds.
     */
    private void showVolumePicker() {
        List<String> fileIds = book.getFileIds();
        String positionString = getString(R.string.volume);

        String[] volumeNames = new String[fileIds.size()];

        for (int i = 0; i < fileIds.size(); i++) {
            volumeNames[i] = positionString + " " + (i + 1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle(R.string.select_volume)
                // Specify the list array and the listener through which to receive
                // callbacks when items are selected
                .setItems(volumeNames, (dialog, which) -> selectVolume(fileIds, dialog, which))
                // Set the action buttons
                .setNegativeButton(android.R.string.cancel,
                        (dialog, id) -> {
                            // User cancelled the dialog
                            dialog.dismiss();
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Titles are built once from loadedBook and kept in a static map shared by every instance, so
     * loadedBook must be set before the first call. Keys are positions in the spine references of loadedBook.
     * Positions with no matching TOC href fall back to the section label plus the zero-based
     * index. For hrefs a, b, c with TOC entries for a and c, the map is {0, 2}, and index 1 gives
     * "<section_number> 1".
     */
    String getSectionTitle(int sectionIdx) {
        if (sectionTitles == null) {
            // Build title list
            sectionTitles = new HashMap<Integer, String>();
            int idx = 0;
            // Needs a parsed epub, so it is only meaningful in text mode after loadBook's
            // background task has finished.
            Map<String, String> tocMap = flattenToc(loadedBook.getTableOfContents().getTocReferences());
            List<SpineReference> spineRefs = loadedBook.getSpine().getSpineReferences();
            for (SpineReference ref : spineRefs) {
              // Spine resource ids are matched against the resource-id keys produced by
              // flattenToc.
              String href = ref.getResourceId();
              if (tocMap.containsKey(href)) {
                sectionTitles.put(idx, tocMap.get(href));
              }
              idx++;
            }
        }
        if (sectionTitles.containsKey(sectionIdx)){
            return sectionTitles.get(sectionIdx);
        } else {
            return getString(R.string.section_number) + " " + sectionIdx;
        }
    }

    /**
     * IMMERSIVE keeps the bars hidden after user interaction until the user swipes from an edge,
     * and the layout flags stop content from jumping when the bars go.
     */
    void hideChrome() {

        // Hide both the navigation bar and the status bar.
        View decorView = getWindow().getDecorView();
        int uiOptions =  View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        // Graphics mode also expands the page's own bottom navigation. The native navbar is faded
        // out in both modes.
        if (graphicsMode) {
            webView.expandBottomNav();
        }
        fadeOutNavbar();
        chromeVisible = false;
    }

    /**
     * Called by TocFragment when an entry is tapped in the contents dialog.
     */
    @Override
    public void onItemSelected(TOCReference item) {
        jumpToSection(item);
    }

    void loadBook() {

        // A download kept over a restart can finish before this screen has its book, which then
        // loads it itself.
        if (book == null) {
            return;
        }


        // The mode comes from the edition, so a mode switched in an earlier session is restored.
        graphicsMode = book.isGraphicsMode();

        final View progressBar = findViewById(R.id.progress_bar);

        String readId = book.getReadId();

        webView.setGraphicsMode(graphicsMode);
        // Re-evaluates the menu because the mode may differ from the default true.
        updateMenuItems();

        if (graphicsMode) {
            webViewClient = new BookPageClient();
            // The saved group index is handed to the page client as a scroll to apply after
            // loading; 0 means the start, so no scroll is queued.
            int anchorOffset = book.getGroupIndex();
            if (anchorOffset > 0) {
                ((BookPageClient)webViewClient).setPendingScroll(anchorOffset);
            }
            webView.setWebViewClient(webViewClient);
            webView.loadUrl(book.getReaderUrl());
            // The progress bar is hidden at once in graphics mode, and the method returns before
            // any epub lookup.
            progressBar.setVisibility(View.GONE);
            return;
        }

        // Looks up the file for readId, the volume currently being read.
        String epubPath = Edition.findEpubPath(readId);

        // A download kept over a restart still runs, and loads the book when it is done.
        if (epubPath == null && getSupportFragmentManager().findFragmentByTag("Download") != null) {
            return;
        }

        if (epubPath == null) {

            // Epub not found, so download instead
            DownloadDialogFragment dialog = new DownloadDialogFragment();
            dialog.setBook(book);
            dialog.show(getSupportFragmentManager(), "Download");

        } else {


            // Parsing runs off the UI thread; the result is applied in onPostExecute.
            AsyncTask<Void, Void, Book> task = new AsyncTask<Void, Void, Book>() {

                @Override
                protected Book doInBackground(Void... params) {
                    // Load publication info from epub
                    InputStream in = Edition.openEpubStream(book.getReadId());
                    if (in == null) {
                        return null;
                    }
                    EpubReader reader = new EpubReader();
                    // try-with-resources closes the stream whether parsing succeeds or throws.
                    try (InputStream stream = in) {
                        return reader.readEpub(stream);
                    } catch (IOException e) {
                        Log.exception("Unexpected exception", e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Book book) {
                    // A missing stream or a parse failure both arrive as null; the user gets a
                    // toast and the activity finishes.
                    if (book == null) {
                        Log.error("GuteBooks", "No input stream for book");
                        Toast.makeText(ReaderActivity.this, getString(R.string.cant_open), Toast
                                .LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    loadedBook = book;
                    // section titles are cached per loaded book
                    sectionTitles = null;
                    // One page per spine entry, so currentPage runs from 0 to pageCount - 1.
                    pageCount = loadedBook.getSpine().size();

                    // The client is given the saved seconds and position so reading resumes where
                    // it stopped.
                    webViewClient = new BookResourceClient(book);
                    ((BookResourceClient) webViewClient).setSavedPosition(
                            ReaderActivity.this.book.getSeconds(),
                            ReaderActivity.this.book.getPosition());

                    webView.setWebViewClient(webViewClient);
                    webView.loadUrl("http://book/android_asset_pager.html");

                    // Chrome is hidden again once the pager loads, so reading starts full screen.
                    hideChrome();
                }
            };

            task.execute();
        }
    }

    /**
     * Linear search of the spine by resource id. For spine [a, b, c] and section b, idx is 1 and
     * loadSection(1) runs. When nothing matches, idx ends equal to the size and it returns false.
     */
    public boolean jumpToSection(TitledResourceReference section) {
        List<SpineReference> manifestList = loadedBook.getSpine().getSpineReferences();
        int idx = 0;
        for (SpineReference spineItem : manifestList) {
            if (spineItem.getResourceId().equals(section.getResourceId())) {
                break;
            }
            idx++;
        }
        if (idx < manifestList.size()) {
            // Calls the pager page's JavaScript, which works only because onCreate enabled
            // JavaScript.
            webView.loadUrl("javascript:loadSection(" + idx + ")");
            return true;
        }
        return false;
    }

    public void toggleChrome() {
        if (chromeVisible) {
            hideChrome();
        } else {
            showChrome();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The client is only built here; updateAppIndex connects it after the book loads.
        appIndexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        setContentView(R.layout.activity_reader);

        webView = (BookWebView) findViewById(R.id.web_view);

        webView.getSettings().setJavaScriptEnabled(true);

        // Routes page console output into the app log; returning true marks each message as
        // handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                Log.warn("GuteBooks",
                        consoleMessage.message() + " -- From line " + consoleMessage.lineNumber()
                                + " of " + consoleMessage.sourceId());
                return true;
            }
        });
        final Intent launchingIntent = getIntent();
        String bookIdStr = launchingIntent.getStringExtra("bookid");
        final Uri data = launchingIntent.getData();

        // A link whose path is book/<id> overrides the bookid extra. Path /book/123 gives the
        // segments [book, 123], so the id becomes "123"; a one-segment path keeps the extra.
        if (data != null && data.getHost().contains("reader-site.example")) {

            // check for "open with.." intents

            List<String> pathSegments = data.getPathSegments();
            if (pathSegments.size() > 1) {

                String firstSegment = pathSegments.get(0);
                if ("book".equals(firstSegment)) {

                    bookIdStr = pathSegments.get(1);

                }

            }

        }

        // Copied into a final local so the anonymous task below can capture it.
        final String bookId = bookIdStr;

        AsyncTask<Void, Void, Edition> task = new AsyncTask<Void, Void, Edition>() {
            @Override
            protected Edition doInBackground(Void... params) {

                // The catalog lookup and logOpen both run on the background thread.
                Edition book = (Edition) ((BookApp) getApplication())
                        .getCatalogSource().findBookById(bookId);
                if (book != null) {
                    book.logOpen();
                }
                return book;
            }

            @Override
            protected void onPostExecute(Edition book) {
                if (book == null) {
                    Toast.makeText(ReaderActivity.this, getString(R.string.load_fail),
                                    Toast.LENGTH_LONG)
                            .show();
                    finish();
                    return;
                }
                ReaderActivity.this.book = book;
                setTitle(book.getTitle());

                // Rebuilds the menu so the items hidden while book was null become visible.
                invalidateOptionsMenu();

                // loadBook needs the layout and lifecycle of a resumed screen, so it is only
                // called here when the activity is at least RESUMED.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    loadBook();
                }

                updateAppIndex();


            }


        };

        task.execute();

        getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(
                        visibility -> onSystemUiVisibilityChange(visibility));

        // Set up navbar buttons
        ImageButton forward = (ImageButton) findViewById(R.id.next);
        ImageButton backward = (ImageButton) findViewById(R.id.previous);
        forward.setOnClickListener(
                v -> onNextClicked(v));
        backward.setOnClickListener(
                v -> onPreviousClicked(v));
        SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);

        // Only onStopTrackingTouch acts, so the web view jumps once when the drag ends rather than
        // on every progress change.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                webView.jumpToIndex(seekBar.getProgress());
            }
        });

        pagingListener = new PagingListener();
        webView.setSectionChangeListener(pagingListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so updateMenuItems can reach the items later.
        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reader, menu);
        updateMenuItems();

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.search_in_book_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String querry) {
                // The query goes to the web view; returning false lets SearchView also run its
                // default submit handling.
                webView.search(querry);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }
        });

        // Share, audio, mode, edition and volume all need the Edition, so they stay hidden until
        // invalidateOptionsMenu runs after it loads.
        if (book == null) {

            // book data not loaded yet, hide some options
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_audio).setVisible(false);
            menu.findItem(R.id.action_display_mode).setVisible(false);
            menu.findItem(R.id.action_edition).setVisible(false);
            menu.findItem(R.id.action_volume).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog so it is not left attached to the window of a destroyed
        // activity.
        pagingListener.hideProgress();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final List<TOCReference> tocItems;

        // Cases that return true skip super; cases that break fall through to
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_contents:
                // The contents dialog needs a parsed epub; before that the tap is consumed and
                // nothing happens.
                if (loadedBook != null) {
                    tocItems = loadedBook.getTableOfContents().getTocReferences();
                } else {
                    return true;
                }

                TocFragment tocDialog = new TocFragment();
                tocDialog.setItems(tocItems);

                tocDialog.show(getSupportFragmentManager(), "toc");
                return true;
            case R.id.action_settings:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                return true;
            case R.id.action_edition:
                showEditionDialog();
                break;
            case R.id.action_volume:
                showVolumePicker();
                break;
            case R.id.action_share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.reader-site.example/book/" +
                        book.getId());
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                return true;
            case R.id.action_display_mode:
                // The new mode is saved to the edition before loadBook runs, and loadBook reads it
                // back from there.
                graphicsMode = !graphicsMode;
                book.setGraphicsMode(graphicsMode);
                webView.setGraphicsMode(graphicsMode);
                loadBook();
                fadeOutNavbar();
                updateMenuItems();
                break;
            case R.id.action_audio:
                Intent librivoxIntent = new Intent();
                librivoxIntent.setAction("biz.teltaren.librivox.SEARCH");
                String query = book.getTitle();
                String author = book.getAuthorsText();
                // The author is added to the search query unless it is null, empty or the literal
                // "Unknown". For title "Emma" and author "Jane Austen" the query becomes "Emma
                // Jane Austen".
                if (author != null && !author.isEmpty() && !"Unknown".equals(author)) {
                    query += " " + author;
                }
                librivoxIntent.putExtra("query", query);
                PackageManager mgr = getPackageManager();
                // Verify that the intent will resolve to an activity
                List<ResolveInfo> infos = mgr.queryIntentActivities(
                        librivoxIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                // When no activity resolves the search intent, a dialog offers the store page
                // instead of launching an intent that cannot be handled.
                if (infos.isEmpty()) {
                    Log.warn("GuteBooks", "No app responds to selector for librivox search");

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.librivox_not_found)
                            .setMessage(R.string.librivox_not_found_details)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> openLibrivoxStore(dialog, which))
                            .setNegativeButton(android.R.string.cancel, (dialog, idl) -> {
                                // User cancelled the dialog
                                dialog.dismiss();
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                } else {
                    startActivity(librivoxIntent);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (book != null) {
           // In graphics mode the web view is asked for its current index instead of saving here;
           // in text mode the section and page are saved directly.
           if (graphicsMode) {

               webView.requestCurrentIndex();

           } else {
               book.setProgress(currentPage, sectionPage);
           }
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (book!= null) {

            // A book with one file has no other volume to pick, so the picker item is hidden.
            if (book.getFileIds().size() < 2) {
                menu.findItem(R.id.action_volume).setVisible(false);
            }

            updateMenuItems();
        }

        return true;
    }

    @Override
    protected void onResume() {
        // Hides chrome on every resume, because the system can restore the bars while the activity
        // is in the background.
        hideChrome();
        super.onResume();
    }

    @Override
    public void onStop() {
        if (viewAction != null)
        AppIndex.AppIndexApi.end(appIndexClient, viewAction);
        appIndexClient.disconnect();

        super.onStop();
    }

    /**
     * Finds the current volume's position and offers the neighbour i steps away only when it
     * exists. For fileIds [v1, v2, v3] with v3 being read and i = 1, index 2 + 1 = 3 is not below
     * 3, so no dialog appears.
     */
    void changeVolume(final int i) {
        final List<String> fileIds = book.getFileIds();
        final int index = fileIds.indexOf(book.getReadId());
        if (index + i < fileIds.size() && index + i >= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.change_volume)
                    .setMessage(R.string.change_volume_details)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, id) -> confirmVolumeChange(fileIds, index, i, dialog, id))
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, id) -> {
                                // User cancelled the dialog
                                dialog.dismiss();
                            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }



    /**
     * Receives paging events from the web view and updates the navigation UI:
     * - uses a handler with postDelayed to decide whether to show the progress dialog
     * - UI updates run on the UI thread
     */
    class PagingListener {

        /**
         * When true, the next onPageChanged stores its index as the edition's group index and
         * clears the flag.
         */
        boolean pendingSave = false;
        ProgressDialog progressDialog = null;
        /**
         * Cleared by hideProgress, so a delayed showProgress that fires after paging has already
         * finished shows nothing.
         */
        boolean progressRequested = false;
        /**
         * A single Runnable instance, created once so every scheduleProgress posts the same task.
         */
        private final Runnable showProgressTask = this::showProgress;


        private void showProgress() {
            if (progressRequested) {
                try {
                    // The indeterminate dialog can be cancelled by the user; a BadTokenException
                    // means the activity window is gone, and it is ignored.
                    progressDialog = ProgressDialog.show(ReaderActivity.this, "",
                            getString(R.string.paging),
                            true);
                    progressDialog.setCancelable(true);
                } catch(WindowManager.BadTokenException e) {
                    // nothing to do
                }
            }
        }

        /**
         * Runs on the UI thread. Previous is disabled only at section 0 of the first volume, and
         * next only at the last section of the last volume; section 0 of volume 2 keeps previous
         * enabled, because it leads to volume 1.
         */
        private void updateSectionUi(int idx) {
            currentPage = idx;
            TextView sectionTitle = (TextView) findViewById(R.id.chapter_name);
            sectionTitle.setText(getSectionTitle(idx));

            List<String> fileIds = book.getFileIds();
            String currentVolume = book.getReadId();
            int volumeIndex = fileIds.indexOf(currentVolume);
            ImageButton forward = (ImageButton) findViewById(R.id.next);
            ImageButton backward = (ImageButton) findViewById(R.id.previous);

            if (idx == 0 && volumeIndex == 0) {
                // no previous
                backward.setEnabled(false);
            } else {
                backward.setEnabled(true);
            }
            if (currentPage == pageCount -1 && volumeIndex == fileIds.size() -1) {
                // no next
                forward.setEnabled(false);
            } else {
                forward.setEnabled(true);
            }

            // A new section starts at its first page, so the stored page and the seek bar both
            // return to 0.
            sectionPage = 0;
            SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
            seekbar.setProgress(0);
        }

        private void setPageProgress(long idx) {
            sectionPage = idx;
            SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
            // The long index is cast to int, the type SeekBar takes.
            seekbar.setProgress((int)idx);
        }

        private void setPageMax(long max) {
            SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
            seekbar.setMax((int)max);
        }

        void hideProgress() {
            // The flag is cleared first so a pending showProgressTask does nothing.
            progressRequested = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        void hideProgressAsync() {
            runOnUiThread(this::hideProgress);
        }

        void scheduleProgress() {
            progressRequested = true;
            // Posting to the main looper means the dialog is created on the UI thread whichever
            // thread calls this.
            Handler handler = new Handler(Looper.getMainLooper());
            // Waits 150 ms, so paging that finishes within that time never shows the dialog.
            handler.postDelayed(showProgressTask, 150);
        }

        void onSectionChanged(int idx) {
            // runOnUiThread runs the update at once when already on the UI thread and posts it
            // otherwise.
            runOnUiThread(() -> updateSectionUi(idx));
        }

        void onPageChanged(long idx) {
            if (pendingSave) {
                // The group index is written on the calling thread before the seek bar update is
                // posted.
                book.setGroupIndex((int)idx);
                pendingSave = false;
            }

            runOnUiThread(() -> setPageProgress(idx));
        }


        void setPageMaxAsync(long max) {
            // Posts the seek bar maximum to the UI thread, because the view may only be touched
            // there.
            runOnUiThread(() -> setPageMax(max));
        }
    }

}
