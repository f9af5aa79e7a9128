package biz.teltaren.gutebooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.catalog.model.CatalogActivity;
import app.catalog.model.CatalogView;
import stub.catalog.CatalogServer;

/**
 * Starts the stand-in catalog server once and points the app's server settings at it; starts
 * activities as the app does and destroys them after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static CatalogServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = new CatalogServer().start();
        }
        prefs().edit()
                .putString("catalog_api_root", server.apiRootUrl())
                .putString("epub_download_base", server.downloadBaseUrl())
                .commit();
        startAsNewProcess();
    }

    /**
     * As a new app process starts: without the repository's results, books, authors and API
     * client, which it keeps in static fields.
     */
    static void startAsNewProcess() throws Exception {
        GutenbooksRepository.clearCache();
        for (String map : new String[] {"editionsById", "worksById", "authorsById"}) {
            Field field = GutenbooksRepository.class.getDeclaredField(map);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        Field client = GutenbooksRepository.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        client.set(null, null);
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        idle();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        started.add(controller);
        return controller.get();
    }

    <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not started here");
    }

    /** The catalog screen on a view, once its first page is listed. */
    CatalogActivity catalog(CatalogView view) {
        // with no view, the manifest's launcher intent
        CatalogActivity activity = launch(CatalogActivity.class, view == null
                ? context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())
                : view.addToIntent(new Intent()));
        waitUntil(() -> count(activity) > 0);
        return activity;
    }

    static RecyclerView listings(Activity activity) {
        return activity.findViewById(R.id.listings);
    }

    /** How many items the screen's list holds. */
    static int count(Activity activity) {
        return listings(activity).getAdapter().getItemCount();
    }

    /** The text that each item of the screen's list shows in one view, as a user reads them. */
    static List<String> names(Activity activity, int viewId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(activity); i++) {
            names.add(((TextView) holderAt(activity, i).itemView.findViewById(viewId)).getText().toString());
        }
        return names;
    }

    /** The holder bound at a position, after scrolling to it. */
    static RecyclerView.ViewHolder holderAt(Activity activity, int position) {
        RecyclerView listings = listings(activity);
        listings.scrollToPosition(position);
        waitUntil(() -> listings.findViewHolderForAdapterPosition(position) != null);
        return listings.findViewHolderForAdapterPosition(position);
    }

    /** The two cards of the screen's edition picker, once it shows and lays them out. */
    static List<View> editionCards(FragmentActivity activity) {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("edition") != null);
        RecyclerView editions = ((EditionPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("edition"))
                .getView().findViewById(R.id.listings);
        waitUntil(() -> editions.getAdapter().getItemCount() == 2);
        editions.measure(0, 0);
        editions.layout(0, 0, 600, 2000);
        waitUntil(() -> editions.findViewHolderForAdapterPosition(1) != null);
        return List.of(editions.findViewHolderForAdapterPosition(0).itemView, editions.findViewHolderForAdapterPosition(1).itemView);
    }

    static Intent nextStarted() {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
