package biz.teltaren.gutebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.catalog.model.Book;
import app.catalog.model.CatalogActivity;

public class CatalogActivityTest extends AppTestBase {
    @Test
    public void launchListsTopWorks() {
        ActivityController<CatalogActivity> controller = Robolectric.buildActivity(CatalogActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        CatalogActivity activity = controller.get();
        waitUntil(() -> activity.getAdapter().getItemCount() > 0);
        assertEquals("Top", activity.getTitle().toString());
        Book first = (Book) activity.getAdapter().getItem(0);
        assertEquals("Pride and Prejudice", first.getTitle());
        waitUntil(() -> "Jane Austen".equals(first.getAuthorsText()));
        controller.destroy();
    }
}
