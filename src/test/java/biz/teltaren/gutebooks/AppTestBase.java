package biz.teltaren.gutebooks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.catalog.CatalogServer;

/** Starts the stand-in catalog server once and points the app's server settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static CatalogServer server;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = new CatalogServer().start();
        }
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("catalog_api_root", server.apiRootUrl())
                .putString("epub_download_base", server.downloadBaseUrl())
                .commit();
        GutenbooksRepository.clearCache();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
