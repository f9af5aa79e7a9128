package biz.teltaren.gutebooks;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Jumps the book view to a pending position once a page has finished loading */
class BookPageClient extends WebViewClient {
    /**
     * Null means no jump is pending.
     */
    private Integer pendingScroll = null;

    void setPendingScroll(int position) {
        pendingScroll = position;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        BookWebView bookView =  (BookWebView) view;

        // The jump is consumed by the first page finish, while the bottom navigation expands after
        // every load. The view must be a BookWebView or the cast throws.
        if (pendingScroll != null) {
            bookView.jumpToIndex(pendingScroll);
            pendingScroll = null;
        }
        bookView.expandBottomNav();
    }
}
