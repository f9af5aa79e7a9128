/*
 * Drives ReaderActivity under Robolectric and checks how it opens a book by id or by site link. It
 * covers graphics mode, an archive.org page, and text mode, a pager page fed from the downloaded
 * EPUB. It also covers the download and its resume, saving and restoring the reading place, and
 * the menu, volumes and contents. The reader helpers launch the activity and wait until its title
 * has replaced the app name. What the web view was told to load is then read from the shadow's
 * last loaded URL, or from a RecordingWebView handed to the page client's onPageFinished. The
 * JavaScript bridge is reached by reflection and called as the page would call it.
 */
package biz.teltaren.gutebooks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import app.catalog.model.CatalogActivity;
import app.catalog.model.CatalogView;

public class ReaderActivityTest extends AppTestBase {
    /** A book view that keeps every URL it is told to load. */
    static class RecordingWebView extends BookWebView {
        /**
         * Every URL passed to loadUrl, in call order, so a test can check order and count repeats.
         */
        final List<String> urls = new ArrayList<>();

        RecordingWebView(ReaderActivity activity) {
            super(activity, null);
        }

        @Override
        public void loadUrl(String url) {
            urls.add(url);
        }
    }

    /**
     * Sets the component on the caller's intent itself, so a deep link or the catalog's own intent
     * keeps its action, data and extras. It returns only once the title differs from the app name,
     * which an unknown book never reaches; that is why unknownBookShowsTheFailureAndCloses
     * launches directly.
     */
    private ReaderActivity reader(Intent intent) {
        ReaderActivity activity = launch(ReaderActivity.class, intent.setClass(context(), ReaderActivity.class));
        waitUntil(() -> activity.getTitle() != null && !activity.getTitle().toString().equals(context().getString(R.string.app_name)));
        return activity;
    }

    private ReaderActivity reader(String bookId) {
        return reader(new Intent().putExtra("bookid", bookId));
    }

    private static BookWebView webView(ReaderActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /**
     * Only the most recent load is visible here, so tests that need order or counts use
     * RecordingWebView instead.
     */
    private static String lastUrl(ReaderActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Runs both create and prepare on a fresh menu, as the framework would, so visibility set in
     * either callback shows in the result.
     */
    private static MenuBuilder menu(ReaderActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The item comes from a new menu on each call, so it reflects the reader's current state, for
     * instance after a mode switch.
     */
    private static void select(ReaderActivity activity, int itemId) {
        MenuItem item = menu(activity).findItem(itemId);
        activity.onOptionsItemSelected(item);
    }

    /** A reader in text mode, once its downloaded EPUB is parsed and the pager page is loading. */
    private ReaderActivity textReader(String bookId) {
        // commit writes synchronously, so the preference is in place before the activity is
        // launched.
        prefs().edit().putBoolean("default_to_text_mode", true).commit();
        ReaderActivity activity = reader(bookId);
        // The pager address shows text mode took over once the EPUB was parsed; graphics mode
        // loads an archive.org address instead.
        waitUntil(() -> "http://book/android_asset_pager.html".equals(lastUrl(activity)));
        return activity;
    }

    /**
     * The object the reader registered on the web view under the name the page's scripts call,
     * AndroidInterface.
     */
    private static Object bridge(ReaderActivity activity) {
        return shadowOf(webView(activity)).getJavascriptInterface("AndroidInterface");
    }

    /**
     * getMethod needs the exact parameter type: int for onSectionChange, long for setMaxIndex and
     * setCurrentIndex. setAccessible lets the call go through even where the bridge class itself
     * is not public.
     */
    private static void call(Object bridge, String method, Class<?> type, Object value) throws Exception {
        Method m = bridge.getClass().getMethod(method, type);
        m.setAccessible(true);
        m.invoke(bridge, value);
    }

    /**
     * Reads to the end and closes the stream, whether it comes from a URL, a zip entry or a
     * WebResourceResponse.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void opensByBookIdInGraphicsModeAndLogsTheOpen() {
        // Graphics mode applies because default_to_text_mode is unset, so the page is the
        // archive.org stream page for the book id.
        ReaderActivity activity = reader("raven-eng");
        assertEquals("The Raven", activity.getTitle().toString());
        waitUntil(() -> "https://archive.org/stream/raven-eng#mode/1up".equals(lastUrl(activity)));
        // The open is recorded on the book, so the listing for CatalogView(1) now starts with it.
        assertEquals("The Raven", new GutenbooksRepository().listBooks(new CatalogView(1), 0).get(0).getTitle());
    }

    @Test
    public void opensByDeepLink() {
        // No bookid extra is given; the id comes from the last path segment of the site link.
        ReaderActivity activity = reader(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.reader-site.example/book/carol-eng")));
        assertEquals("A Christmas Carol", activity.getTitle().toString());
    }

    @Test
    public void unknownBookShowsTheFailureAndCloses() {
        ReaderActivity activity = launch(ReaderActivity.class, new Intent(context(), ReaderActivity.class).putExtra("bookid", "nope"));
        waitUntil(activity::isFinishing);
        // The failure is shown as a toast while the activity finishes.
        assertEquals(context().getString(R.string.load_fail), ShadowToast.getTextOfLatestToast());
        // with no book, the items that need one are hidden
        MenuBuilder menu = menu(activity);
        for (int item : new int[] {R.id.action_display_mode, R.id.action_edition, R.id.action_volume, R.id.action_share}) {
            assertFalse(menu.findItem(item).isVisible());
        }
    }

    @Test
    public void graphicsModeSavesThePageAndJumpsBackToIt() {
        ReaderActivity first = reader("raven-eng");
        BookWebView view = webView(first);
        // Pausing asks the page for its index through a JavaScript alert, and the answer comes
        // back as the message of onJsAlert.
        controller(first).pause();
        assertEquals("javascript:alert(br.currentIndex());", shadowOf(view).getLastLoadedUrl());
        // "12" is the index the page would alert; the JsResult callback does nothing, since only
        // the saved value matters.
        shadowOf(view).getWebChromeClient().onJsAlert(view, "", "12", new JsResult(result -> { }));

        // A second launch of the same book must restore index 12.
        ReaderActivity second = reader("raven-eng");
        // The page client is only set once the book has loaded, so the test waits for it before
        // replaying page loads.
        waitUntil(() -> shadowOf(webView(second)).getWebViewClient() instanceof BookPageClient);
        WebViewClient client = shadowOf(webView(second)).getWebViewClient();
        RecordingWebView recorder = new RecordingWebView(second);
        // Two page loads are replayed to show the jump to 12 is sent once, not on every load.
        client.onPageFinished(recorder, "");
        client.onPageFinished(recorder, "");
        assertEquals(1, recorder.urls.stream().filter("javascript:br.jumpToIndex(12);"::equals).count());
    }

    @Test
    public void flingTurnsThePage() {
        ReaderActivity activity = reader("raven-eng");
        BookWebView view = webView(activity);
        // A drag leftward from x 300 to x 50 within 20 ms is a fling, which the reader turns into
        // ttsStop and then right in a single URL.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 200, 0));
        assertEquals("javascript:br.ttsStop();br.right();", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void textModeServesThePagerAndTheBookAndSavesTheProgress() throws Exception {
        ReaderActivity activity = textReader("raven-eng");
        BookWebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse pager = client.shouldInterceptRequest(view, "http://book/android_asset_pager.html");
        assertTrue(new String(read(pager.getData())).contains("function loadSection"));
        // Paths are relative to the EPUB's content folder, so Text/chapter2.xhtml maps to the zip
        // entry OEBPS/Text/chapter2.xhtml.
        WebResourceResponse chapter = client.shouldInterceptRequest(view, "http://book/Text/chapter2.xhtml");
        assertTrue(new String(read(chapter.getData())).contains("The Journey"));
        // the first chapter's picture, named relative to the chapter's folder, at the address the page resolves
        WebResourceResponse opening = client.shouldInterceptRequest(view, "http://book/Text/chapter1.xhtml");
        assertTrue(new String(read(opening.getData())).contains("<img src=\"picture.png\""));
        WebResourceResponse picture = client.shouldInterceptRequest(view,
                URI.create("http://book/Text/chapter1.xhtml").resolve("picture.png").toString());
        // findEpubPath gives a file URI, which is turned back into a path to open the zip.
        try (ZipFile epub = new ZipFile(Uri.parse(Edition.findEpubPath("raven-eng")).getPath())) {
            assertArrayEquals(read(epub.getInputStream(epub.getEntry("OEBPS/Text/picture.png"))), read(picture.getData()));
        }

        // On page finish, the client first hands the spine hrefs to the page as JSON strings, with
        // slashes written as \/, and then calls loadSection(0,0).
        RecordingWebView recorder = new RecordingWebView(activity);
        client.onPageFinished(recorder, "");
        assertEquals(List.of("javascript:setSections([\"Text\\/chapter1.xhtml\", \"Text\\/chapter2.xhtml\", \"Text\\/chapter3.xhtml\"])",
                "javascript:loadSection(0,0)"), recorder.urls);
        // a section whose name holds quotes stays one string of the list
        nl.siegmann.epublib.domain.Book quoted = new nl.siegmann.epublib.domain.Book();
        // A one-item spine whose href holds double quotes; they must come out as \" so setSections
        // still gets one entry.
        quoted.getSpine().addResource(new Resource(new byte[0], "Text/\"a\".xhtml"));
        RecordingWebView other = new RecordingWebView(activity);
        new BookResourceClient(quoted).onPageFinished(other, "");
        assertEquals("javascript:setSections([\"Text\\/\\\"a\\\".xhtml\"])", other.urls.get(0));

        // These calls stand for the page reporting section 1, a maximum of 5 and a current index
        // of 3. idle() lets anything the bridge posted run before the views are read.
        Object bridge = bridge(activity);
        call(bridge, "onSectionChange", int.class, 1);
        call(bridge, "setMaxIndex", long.class, 5L);
        call(bridge, "setCurrentIndex", long.class, 3L);
        idle();
        // Section 1 is chapter2, titled The Journey, and the seek bar takes the maximum and the
        // current index.
        assertEquals("The Journey", ((TextView) activity.findViewById(R.id.chapter_name)).getText().toString());
        SeekBar seekbar = activity.findViewById(R.id.seekbar);
        assertEquals(5, seekbar.getMax());
        assertEquals(3, seekbar.getProgress());
        activity.findViewById(R.id.next).performClick();
        assertEquals("javascript:nextSection()", lastUrl(activity));

        // Pausing saves the section as seconds, here 1, and the current index as position, here 3.
        controller(activity).pause();
        Edition saved = (Edition) new GutenbooksRepository().findBookById("raven-eng");
        assertEquals(1, saved.getSeconds());
        assertEquals(3, saved.getPosition());
    }

    @Test
    public void downloadResumesAPartialFileInTheChosenDirectory() throws Exception {
        // The full EPUB, fetched straight from the server, is what the resumed file must match
        // byte for byte.
        byte[] epub = read(new URL(server.downloadBaseUrl() + "carol-eng/carol-eng.epub").openStream());
        File dir = Files.createTempDirectory("downloads").toFile();
        File partial = new File(dir, "carol-eng.epub");
        // Only the first 100 bytes are on disk, so the reader has to ask for a range starting at
        // 100, which the server answers with a 206 and the rest.
        Files.write(partial.toPath(), java.util.Arrays.copyOf(epub, 100));
        // The download folder setting points the reader at the folder holding the partial file.
        prefs().edit().putString("downloaddir", dir.getPath()).commit();

        textReader("carol-eng");
        assertArrayEquals(epub, Files.readAllBytes(partial.toPath()));
        // The book's record now names the file in the chosen folder, as a file URI.
        assertEquals(Uri.fromFile(partial).toString(), Edition.findEpubPath("carol-eng"));

        // a whole file left on disk, whose range the server refuses, is fetched again whole
        byte[] raven = read(new URL(server.downloadBaseUrl() + "raven-eng/raven-eng.epub").openStream());
        File whole = new File(dir, "raven-eng.epub");
        Files.write(whole.toPath(), raven);
        // The file is already whole, so the range starts at its length and the server answers 416.
        // The reader must then fetch the whole file again and end with the same bytes.
        textReader("raven-eng");
        assertArrayEquals(raven, Files.readAllBytes(whole.toPath()));
    }

    @Test
    public void downloadGoesOnOverARestart() {
        prefs().edit().putBoolean("default_to_text_mode", true).commit();
        // background work runs only when let, so the restart comes before the download has run
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only when runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ReaderActivity activity = launch(ReaderActivity.class, new Intent(context(), ReaderActivity.class).putExtra("bookid", "raven-eng"));
        // runAll returns how many tasks ran, so "< 0" is never true; it only serves to run the
        // queue on each poll until the Download fragment appears.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Download") != null || background.runAll() < 0);
        // recreate() stands for a configuration change, and the download must carry on into the
        // new activity.
        ReaderActivity again = controller(activity).recreate().get();
        // Here ">= 0" is always true and again just runs the queue. The download is done once the
        // new activity loads the pager and its Download fragment is gone.
        waitUntil(() -> background.runAll() >= 0 && "http://book/android_asset_pager.html".equals(lastUrl(again))
                && again.getSupportFragmentManager().findFragmentByTag("Download") == null);
        // No toast at all means no failure message was shown across the restart.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadSaysSo() {
        // Paths under missing/ get only 404 from the server, so the download fails.
        prefs().edit().putBoolean("default_to_text_mode", true)
                .putString("epub_download_base", server.baseUrl() + "missing/").commit();
        ReaderActivity activity = reader("raven-eng");
        waitUntil(() -> context().getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contentsJumpToTheChosenSection() {
        ReaderActivity activity = textReader("raven-eng");
        select(activity, R.id.action_contents);
        idle();
        // The contents fragment is tagged toc and shows one group per top-level entry, which makes
        // three for the served EPUB's three chapters.
        TocFragment toc = (TocFragment) activity.getSupportFragmentManager().findFragmentByTag("toc");
        ExpandableListView list = toc.getView().findViewById(R.id.toc_list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // Clicking group position 2 loads section 2, with a single argument.
        list.performItemClick(null, 2, 2);
        assertEquals("javascript:loadSection(2)", lastUrl(activity));

        // the rows of an opened part each have an id of their own
        TocFragment parts = new TocFragment().setItems(List.of(new TOCReference("Part", null, null,
                List.of(new TOCReference("One", null), new TOCReference("Two", null)))));
        parts.show(activity.getSupportFragmentManager(), "parts");
        idle();
        ExpandableListView partList = parts.getView().findViewById(R.id.toc_list);
        partList.expandGroup(0);
        assertNotEquals(partList.getItemIdAtPosition(1), partList.getItemIdAtPosition(2));
    }

    @Test
    public void volumesArePickedAndFollowedWithConfirmation() {
        // leagues-fre has an edition split across more than one file, so the volume item is shown.
        ReaderActivity activity = reader("leagues-fre");
        assertTrue(menu(activity).findItem(R.id.action_volume).isVisible());
        select(activity, R.id.action_volume);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Volume 2", picker.getListView().getAdapter().getItem(1));
        // Picking Volume 2, at index 1, saves leagues-fre-2 as the volume read and starts the
        // reader again for the same book id.
        shadowOf(picker).clickOnItem(1);
        assertEquals("leagues-fre", nextStarted().getStringExtra("bookid"));
        assertEquals("leagues-fre-2", ((Edition) new GutenbooksRepository().findBookById("leagues-fre")).getReadId());

        // at the start of the second volume, previous asks to go back to the first
        ReaderActivity again = reader("leagues-fre");
        // At the start of volume 2, previous asks for confirmation, and yes switches the saved
        // volume to leagues-fre-1 and restarts.
        again.findViewById(R.id.previous).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted();
        assertEquals("leagues-fre-1", ((Edition) new GutenbooksRepository().findBookById("leagues-fre")).getReadId());
    }

    @Test
    public void menuSwitchesModeSharesAndSearchesForAudio() {
        ReaderActivity activity = reader("raven-eng");
        select(activity, R.id.action_display_mode);
        // text mode needs the EPUB: it is downloaded, then the pager page loads
        waitUntil(() -> "http://book/android_asset_pager.html".equals(lastUrl(activity)));
        // The switch is saved on the book record, not only applied to the view.
        assertFalse(((Edition) new GutenbooksRepository().findBookById("raven-eng")).isGraphicsMode());

        // Share starts a send intent whose text is the site link for the book id.
        select(activity, R.id.action_share);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://www.reader-site.example/book/raven-eng", share.getStringExtra(Intent.EXTRA_TEXT));

        // The audio item asks first, and confirming opens a store page for another app.
        select(activity, R.id.action_audio);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=app.librivox.android", nextStarted().getDataString());

        select(activity, R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void editionItemOffersTheWorksEditions() {
        // the reader opened as the catalog opens it: a work tapped, one of its editions chosen
        prefs().edit().remove("languages").commit();
        CatalogActivity catalog = catalog(null);
        // Tapping the second work shows its edition cards, and the second card opens the English
        // edition.
        holderAt(catalog, 1).itemView.performClick();
        editionCards(catalog).get(1).performClick();
        // The catalog's own start intent is reused, so the reader opens exactly as it would from
        // the catalog.
        ReaderActivity activity = reader(nextStarted());
        assertEquals("Twenty Thousand Leagues Under the Sea", activity.getTitle().toString());

        // The edition item shows the current work's editions as cards, French first, the same as
        // the catalog shows them.
        select(activity, R.id.action_edition);
        List<String> titles = new ArrayList<>();
        for (View card : editionCards(activity)) {
            titles.add(((TextView) card.findViewById(R.id.book_name)).getText().toString());
        }
        assertEquals(List.of("Vingt mille lieues sous les mers", "Twenty Thousand Leagues Under the Sea"), titles);
    }
}
