/*
 * Runs the app under Robolectric from a plain main method. main hands the single test method run
 * to JUnitCore, prints any failure traces and sets the exit status. run starts a CatalogServer and
 * writes its URLs into the app's default preferences. It then builds an intent from the "start"
 * property, resolves the intent against the manifest when it names no activity, launches that
 * activity and lets the main looper run for about three seconds. Last, it prints the activity's
 * state and every visible text on screen.
 */
package biz.teltaren.gutebooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.catalog.CatalogServer;

/**
 * Starts the app the way a device would, with Robolectric as its host and the stand-in catalog
 * server on a loopback port, then prints what the screen shows. The property "start" chooses the
 * start: empty for the launcher, "search:QUERY", "book:EDITION_ID" or "link:URL" (a deep link).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        // Request.method runs only run, and it runs under the class's RobolectricTestRunner, which
        // sets up the Android environment that a bare main could not.
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 1 when run threw or failed, so a calling script can tell the two outcomes
        // apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        CatalogServer server = new CatalogServer().start();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both URLs are stored before the activity is built below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("catalog_api_root", server.apiRootUrl())
                .putString("epub_download_base", server.downloadBaseUrl())
                .commit();
        // The prefix decides the intent, and substring drops exactly the prefix: "search:dickens"
        // cuts 7 characters and leaves the query "dickens", and "book:abc" cuts 5 and leaves
        // "abc".
        String start = System.getProperty("start", "");
        Intent intent;
        if (start.startsWith("search:")) {
            intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, start.substring(7));
        } else if (start.startsWith("book:")) {
            intent = new Intent(context, ReaderActivity.class).putExtra("bookid", start.substring(5));
        } else if (start.startsWith("link:")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(start.substring(5))).addCategory(Intent.CATEGORY_BROWSABLE);
        } else {
            // An empty property, or one with no known prefix, gives the launcher's intent.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // searches and links go where the manifest's intent filters route them
        if (intent.getComponent() == null) {
            // setPackage limits resolution to this app's own activities.
            ResolveInfo target = context.getPackageManager().resolveActivity(intent.setPackage(context.getPackageName()), 0);
            if (target == null) {
                System.out.println("Nothing in the manifest opens " + start);
                server.stop();
                return;
            }
            // Makes the intent explicit, so the class name read just below is never null.
            intent.setClassName(context, target.activityInfo.name);
        }
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Runs 300 rounds of 10 ms of looper time plus a real 10 ms sleep. The sleep gives work on
        // other threads time to finish, and idleFor then runs what that work posted to the main
        // thread.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Finishing: " + activity.isFinishing());
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the view tree depth first. An invisible or gone view is skipped together with all of
     * its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  [page " + ((WebView) view).getUrl() + "]");
        }
        // Buttons and other TextView subclasses print too, but only when their text is not empty.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
