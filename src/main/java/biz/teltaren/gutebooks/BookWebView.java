/*
 * A WebView that shows a book page and turns touch gestures into JavaScript calls on that page, in
 * one of two modes. In graphics mode it drives a page object named br and gets the current index
 * back through JavaScript alerts caught by a custom WebChromeClient. In text mode it calls
 * page-level functions and receives index, section and paging events through a bridge object
 * exposed as AndroidInterface. Both channels report to the same PagingListener, and the
 * sectionIndex and currentIndex they record let a text zoom reload the current position. The
 * view's context must be a ReaderActivity, and setGraphicsMode must run before the book page
 * loads.
 */
package biz.teltaren.gutebooks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import biz.teltaren.catalogbase.support.Log;

public class BookWebView extends WebView {
    /**
     * Starts in graphics mode. setGraphicsMode changes it, and the flag picks the branch in every
     * paging, zoom and search method.
     */
    private boolean graphicsMode = true;
    /**
     * The handler and one reusable Runnable let onTouchEvent cancel and repost the same
     * keep-screen-on timeout.
     */
    private final Handler handler = new Handler();
    private final Runnable keepScreenOnReset = () -> clearKeepScreenOn();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ReaderActivity.PagingListener sectionListener;
    private boolean suppressTouch; // set by gestures so the current touch event is consumed
    /**
     * These hold the last section and position reported by the page, so a text-zoom reload can
     * return the reader to the same place.
     */
    private int sectionIndex;
    private long currentIndex;

    /**
     * Acts only when a pinch ends, using the scale of the whole gesture. Graphics mode steps the
     * page zoom by one level in the pinch's direction, and a factor of exactly 1.0 counts as
     * zooming out. Text mode scales the WebView's text zoom percentage instead.
     */
    private class TextZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            if (graphicsMode) {
                if (factor > 1.0) {
                    BookWebView.this.loadUrl("javascript:br.ttsStop();br.zoom(1);");
                } else {
                    BookWebView.this.loadUrl("javascript:br.ttsStop();br.zoom(-1);");
                }
            } else {
                // The cast truncates: 100% × 1.26 gives 126. A result of 300% × 1.5 = 450 is
                // clamped to 400 below, and anything under 25 is raised to 25.
                int zoom = (int) (getSettings().getTextZoom() * factor);
                if (zoom > 400) {
                    zoom = 400;
                }
                if (zoom < 25) {
                    zoom = 25;
                }
                BookWebView.this.getSettings().setTextZoom(zoom);
                // A new text zoom reflows the text, so the section is reloaded at the last
                // reported index to keep the reading position.
                BookWebView.this.loadSection(sectionIndex, currentIndex);
            }
        }
    }

    /**
     * Returns the system navigation bar's height in pixels for the current orientation. It returns
     * 0 when no bar is detected or the dimension resource is missing. It first reads the
     * platform's config_showNavigationBar flag. If that resource is absent, it assumes a bar
     * exists only when the device has neither a permanent menu key nor a hardware back key.
     */
    private int getNavBarHeight() {
        int result = 0;
        Context cx = getContext();
        Resources res = cx.getResources();
        boolean hasMenuKey = false;

        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0) {
            hasMenuKey = res.getBoolean(resourceId);
        } else {
            hasMenuKey = !ViewConfiguration.get(cx).hasPermanentMenuKey();
            hasMenuKey = hasMenuKey && !android.view.KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        }

        if (hasMenuKey) {
            int	orientation = res.getConfiguration().orientation;
            String name = orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape";
            resourceId = res.getIdentifier(name, "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * Undoes the keep-screen-on flag that onTouchEvent sets; the handler runs it after the
     * inactivity delay. The view's context must be an Activity.
     */
    private void clearKeepScreenOn() {
        Activity activity = (Activity)getContext();
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public BookWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the fling/tap/scroll detector and the pinch detector, which onTouchEvent feeds every
     * event to. The long-click listener returns true, so long presses are consumed.
     */
    public BookWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        GestureDetector.SimpleOnGestureListener gestureListener = new
                GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        // Flings shorter than 100 pixels between the down and up points return
                        // false and are left to the WebView. The vector runs from the end point
                        // back to the start, so the atan2 angle sorts the swipe by its main axis.
                        // A finger moving up or left pages right; moving down or right pages left.
                        // For example, going from (300,200) to (100,210) gives dx=200, dy=-10, a
                        // distance of about 200 and an angle of about -0.05 rad, inside ±π/4, so
                        // pageRight runs.
                        final double threshold = 100.0;
                        float dx = e1.getX() - e2.getX();
                        float dy = e1.getY() - e2.getY();
                        double distance = Math.sqrt(dx*dx+dy*dy);
                        double direction = Math.atan2(dy, dx);

                        if (distance < threshold) {
                            return false;
                        }

                        // Each branch sets suppressTouch so onTouchEvent keeps this event from the
                        // WebView. The four angle ranges don't overlap, so at most one page turn
                        // runs per fling.
                        if (direction > Math.PI/4 && direction < 3*Math.PI/4) {
                            suppressTouch = true;
                            pageRight();
                        }

                        if (direction < -Math.PI/4 && direction > -3*Math.PI/4) {
                            suppressTouch = true;
                            pageLeft();
                        }

                        if (direction > 3*Math.PI/4 || direction < -3*Math.PI/4) {
                            suppressTouch = true;
                            pageLeft();
                        }

                        if (direction < Math.PI/4 && direction > -Math.PI/4) {
                            suppressTouch = true;
                            pageRight();
                        }

                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        ReaderActivity activity = (ReaderActivity)getContext();
                        activity.toggleChrome();
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent,
                                            float distanceX, float distanceY) {
                        // Scrolls pass through to the page in graphics mode. In text mode each
                        // scroll event sets suppressTouch, so onTouchEvent consumes it instead of
                        // letting the WebView scroll.
                        if (graphicsMode) {
                            return false;
                        } else {
                            suppressTouch = true;
                            return false;
                        }
                    }
                };

        gestureDetector = new GestureDetector(context, gestureListener);
        ScaleGestureDetector.OnScaleGestureListener listener = new TextZoomListener();
        scaleDetector = new ScaleGestureDetector(context, listener);
        this.setOnLongClickListener(view -> true);
        this.setLongClickable(false);
    }

    @SuppressWarnings("unused")
    private class JsBridge {
        @JavascriptInterface
        public void setMaxIndex(long index) {
            if (sectionListener != null) {
                sectionListener.setPageMaxAsync(index);
            }
        }

        @JavascriptInterface
        public void setCurrentIndex(long index) {
            // The index is stored before the listener is notified, so a later text-zoom reload
            // returns here even with no listener set.
            currentIndex = index;
            if (sectionListener != null) {
                sectionListener.onPageChanged(index);
            }
        }

        @JavascriptInterface
        public void onSectionChange(int sectionIndex) {
            // Needs the BookWebView.this qualifier because the parameter shadows the field.
            BookWebView.this.sectionIndex = sectionIndex;
            if (sectionListener != null) {
                sectionListener.onSectionChanged(sectionIndex);
            }
        }

        @JavascriptInterface
        public void onPagingStart() {
            if (sectionListener != null) {
                sectionListener.scheduleProgress();
            }
        }

        @JavascriptInterface
        public void onPagingEnd() {
            if (sectionListener != null) {
                sectionListener.hideProgressAsync();
            }
        }
    }

    /**
     * Clicks the .BRnavCntl toggle only while #BRnavCntlBtm has class BRdn. collapseBottomNav
     * tests for BRup instead, so the pair sets a state rather than blindly toggling.
     */
    public void expandBottomNav() {
        String js = "javascript:if ($('#BRnavCntlBtm').hasClass('BRdn')) {$('.BRnavCntl').trigger( \"click\" );}";
        loadUrl(js);
    }

    public void collapseBottomNav() {
        String js = "javascript:if ($('#BRnavCntlBtm').hasClass('BRup')) {$('.BRnavCntl').trigger( \"click\" );}";
        loadUrl(js);
        // After collapsing, the bottom offset of #BRnav is animated to the navigation bar height
        // in pixels, for example 126 on a portrait bar of that size. When no bar is detected the
        // height is 0 and no animation is sent.
        int navBarHeight = getNavBarHeight();
        if (navBarHeight > 0) {
            String js2 = "javascript:$('#BRnav').animate({bottom:" + navBarHeight + "});";
            loadUrl(js2);
        }
    }

    /**
     * Installs the page-to-app channel for the chosen mode, then records the flag. Graphics mode
     * removes the text-mode bridge and installs a chrome client whose onJsAlert reads each alert
     * message as the current index. Text mode exposes JsBridge as AndroidInterface and leaves the
     * chrome client as it was. A page only sees an added interface after its next load, so this
     * must run before the book page is loaded.
     */
    public void setGraphicsMode(boolean graphicsMode) {
        if (graphicsMode) {
            removeJavascriptInterface("AndroidInterface");
            WebChromeClient chromeClient = new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    try {
                        // Integer.valueOf limits alert indices to int range, and a non-numeric
                        // message is logged and ignored. Either way the alert is confirmed and
                        // true is returned, so no dialog appears and the page script continues.
                        int index = Integer.valueOf(message);
                        currentIndex = index;
                        if (sectionListener != null) {
                            sectionListener.onPageChanged(index);
                        }
                    } catch (NumberFormatException e) {
                        Log.logMessage("GuteBooks", "Unexpected javascript alert message " + message);
                    }
                    result.confirm();
                    return true;
                }
            };
            setWebChromeClient(chromeClient);
        } else {
            JsBridge bridge = new JsBridge();
            addJavascriptInterface(bridge, "AndroidInterface");
        }
        this.graphicsMode = graphicsMode;
    }

    public void setSectionChangeListener(ReaderActivity.PagingListener sectionChangeListener) {
        this.sectionListener = sectionChangeListener;
    }

    /**
     * Works only in graphics mode: br.currentIndex() is sent back through alert(), and the value
     * reaches the listener later through onJsAlert, not as a return value. Text mode needs no
     * request because JsBridge.setCurrentIndex already pushes each change.
     */
    public void requestCurrentIndex() {
        if (graphicsMode) {
            if (sectionListener != null) {
                sectionListener.pendingSave = true; // about to fetch result
            }
            loadUrl("javascript:alert(br.currentIndex());");
        }
    }

    /**
     * Indices are numbers, so they go into the script without escaping; each mode calls its own
     * page function.
     */
    public void jumpToIndex(long targetIndex) {
        if (graphicsMode) {
            String js = "javascript:br.jumpToIndex(" + targetIndex + ");";
            loadUrl(js);
        } else {
            String js = "javascript:loadIndex(" + targetIndex + ")";
            loadUrl(js);
        }
    }

    /**
     * Called directly by the text-zoom listener with the recorded section and index, so the page
     * reopens where the reader was.
     */
    public void loadSection(long sectionIndex, long jumpIndex) {
        String js = "javascript:loadSection(" + sectionIndex + "," + jumpIndex + ")";
        loadUrl(js);
    }

    public void nextSection() {
        String js = "javascript:nextSection()";
        loadUrl(js);
    }

    public void priorSection() {
        String js = "javascript:priorSection()";
        loadUrl(js);
    }

    void pageRight() {
        if (graphicsMode) {
            loadUrl("javascript:br.ttsStop();br.right();");
        } else {
            loadUrl("javascript:changePage('LEFT')");
        }
    }

    void pageLeft() {
        if (graphicsMode) {
            loadUrl("javascript:br.ttsStop();br.left();");
        } else {
            loadUrl("javascript:changePage('RIGHT')");
        }
    }

    /**
     * The query is only sent in graphics mode; in text mode it is escaped and then dropped.
     */
    public void search(CharSequence q) {
        String query = q.toString();
        // escape for use inside a single-quoted JavaScript string
        query = query.replace("\\", "\\\\").replace("'", "\\'");
        if (graphicsMode) {
            String searchJS = "javascript:br.search('" + query + "');";
            loadUrl(searchJS);
        }
    }

    /**
     * Every touch keeps the screen awake and restarts a 180000 ms (three-minute) timer that clears
     * the flag, so the screen can sleep three minutes after the last touch. Both detectors see
     * every event, pinch first. When a gesture sets suppressTouch, only the current event is
     * consumed, because the flag is reset at once and later events go to the WebView again.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Activity activity = (Activity)getContext();
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Removing before posting leaves at most one pending reset.
        handler.removeCallbacks(keepScreenOnReset);
        handler.postDelayed(keepScreenOnReset, 180000L);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (suppressTouch) {
            suppressTouch = false;
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }
}
