/*
 * Tests of the model without a screen: CatalogView's round trip through an Intent, its display
 * names and which views may become the default, Edition's display-mode precedence, and the joining
 * and splitting of id lists.
 */
package biz.teltaren.gutebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.util.List;

import app.catalog.model.CatalogView;

public class CatalogModelTest extends AppTestBase {
    @Test
    public void catalogViewsRoundTripAndNameThemselves() {
        CatalogView view = new CatalogView(9).setSubtype("The Raven").setMachineType("w3");
        // The round trip is compared with equals, so type, subtype and machine type all survive
        // addToIntent and fromIntent.
        assertEquals(view, CatalogView.fromIntent(context(), view.addToIntent(new Intent())));
        assertEquals("Similar to The Raven", view.toString());
        assertEquals("Read by eng", new CatalogView(10).setSubtype("eng").toString());
        assertEquals("Starred", new CatalogView(0).toString());
        // Type 15 has no name, so toString throws instead of returning a label.
        assertThrows(UnsupportedOperationException.class, () -> new CatalogView(15).setSubtype("mine").toString());

        // An intent with no type and no saved default gives type 2, Top.
        assertEquals(2, CatalogView.fromIntent(context(), new Intent()).getType());
        // A search view (8) saved as the default is not kept, so type 2 still comes back; type 1,
        // saved next, is kept.
        new CatalogView(8).setSubtype("poe").saveAsDefault();
        assertEquals(2, CatalogView.fromIntent(context(), new Intent()).getType());
        new CatalogView(1).saveAsDefault();
        assertEquals(1, CatalogView.fromIntent(context(), new Intent()).getType());
    }

    @Test
    public void editionDisplayModeFollowsItsOwnChoiceBeforeThePreference() {
        Edition edition = (Edition) new GutenbooksRepository().findBookById("raven-eng");
        assertTrue(edition.isGraphicsMode());
        prefs().edit().putBoolean("default_to_text_mode", true).commit();
        // Before the edition makes its own choice, the default_to_text_mode preference decides.
        assertFalse(edition.isGraphicsMode());
        edition.setGraphicsMode(true);
        // Once set, the edition's own choice wins over the preference and is seen by a fresh
        // lookup.
        assertTrue(((Edition) new GutenbooksRepository().findBookById("raven-eng")).isGraphicsMode());
    }

    @Test
    public void idListsJoinAndSplit() {
        assertEquals(List.of("a", "b"), Edition.splitIds(Edition.joinIds(List.of("a", "b"))));
        // null splits to an empty list but joins to null.
        assertTrue(Edition.splitIds(null).isEmpty());
        assertEquals(null, Edition.joinIds(null));
    }
}
