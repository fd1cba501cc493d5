/*
 * Checks the favourites screen against the stub server's favourites. The screen is reached from
 * item 3 of the list's drawer menu. The tests cover removing a favourite after a confirm dialog, a
 * push that refetches an empty list, and the row button that leads to a product's driver. A
 * product served by two drivers shows a picker dialog, one with a single driver opens that
 * driver's list at once, and one with no visible driver is marked Not available. openFavourites
 * seeds the given ids for u1 before the list opens and waits for one row per id.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.FavoritesActivity;
import com.quanevo.app.activities.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import stubserver.Shop;

/** Favourites from the drawer, un-favouriting, a refetch with none left, and opening a favourite's driver. */
@RunWith(RobolectricTestRunner.class)
public class ShopFavouritesTest extends ShopTest {

    @Test
    public void favouritesListUnfavAndThePickerOfAProductsDrivers() {
        FavoritesActivity favourites = openFavourites("p1", "p4");
        RecyclerView rows = favourites.findViewById(R.id.favorites_list_rv);
        assertEquals("Apples", text(rows.getChildAt(0), R.id.product_name_TxtVw));
        assertEquals("₪12", text(rows.getChildAt(0), R.id.price_TV));
        assertEquals("Sourdough bread", text(rows.getChildAt(1), R.id.product_name_TxtVw));
        // The bread's button offers its menu instead of adding to the basket.
        assertEquals("Go to menu", text(rows.getChildAt(1), R.id.btn_addToBasket));

        // Un-favouriting asks for confirmation. Yes sends it to the server, after which only p4
        // remains and its row is the only one left.
        click(rows.getChildAt(0), R.id.btn_Favorite);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        waitFor(() -> server.store.favourites("u1").equals(Set.of("p4")) && rows.getChildCount() == 1);

        // the bread's box is served by two drivers: the user picks one
        click(rows.getChildAt(0), R.id.btn_addToBasket);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView drivers = picker.findViewById(R.id.rv_drivers);
        waitFor(() -> drivers.getChildCount() == 2);
        // each is offered under the box it serves the bread from
        assertEquals("Bakery box", text(drivers.getChildAt(0), R.id.tv_driver_name));
        assertEquals("Bakery box", text(drivers.getChildAt(1), R.id.tv_driver_name));
        // Choosing the second driver makes it the current driver and starts the list for it.
        click(drivers.getChildAt(1), R.id.cl_item);

        ProductListActivity list = openList(shadowOf(favourites).getNextStartedActivity()).get();
        // The current driver is held in a static field, and the second choice is d3.
        assertEquals("d3", CommonMethods.currentDriverID);
        assertEquals("Bakery box", text(list, R.id.drvr_prdct_type_tv));
        assertEquals("Sourdough bread", text(row(list, 0), R.id.product_name_TxtVw));
        assertEquals(1, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void aFavouriteWithOneDriverOpensItsListAndOneWithNoneIsNotAvailable() {
        // d2 is hidden before the screen loads, so the second favourite has no visible driver and
        // its button reads Not available.
        Shop.driverVisibility(server, "d2", 0);
        FavoritesActivity favourites = openFavourites("p1", "p5");
        RecyclerView rows = favourites.findViewById(R.id.favorites_list_rv);
        assertEquals("Not available", text(rows.getChildAt(1), R.id.btn_addToBasket));

        // Apples have one driver, so the tap skips the picker, finishes the favourites screen and
        // starts the list.
        click(rows.getChildAt(0), R.id.btn_addToBasket);

        assertTrue(favourites.isFinishing());
        Intent next = shadowOf(favourites).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), next.getComponent().getClassName());
        ProductListActivity list = openList(next).get();
        assertEquals("Apples", text(row(list, 0), R.id.product_name_TxtVw));
    }

    @Test
    public void theLastFavouriteRemovedElsewhereLeavesNoRows() {
        FavoritesActivity favourites = openFavourites("p1");
        // Cleared on the server only. The cart-refreshed push then makes the screen fetch again,
        // and it finds none.
        server.store.favourites("u1").clear();
        cartRefreshedPush();
        RecyclerView rows = favourites.findViewById(R.id.favorites_list_rv);
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
    }

    /** The signed-in user's favourites (given), opened from the list's drawer. */
    static FavoritesActivity openFavourites(String... productIds) {
        signIn();
        // Set.of throws on a repeated id, so the ids passed in must be distinct.
        server.store.favourites("u1").addAll(Set.of(productIds));
        ProductListActivity list = openList();
        // Drawer item 3 opens the favourites screen.
        Intent next = ShopDriversTest.menuItem(list, 3);
        assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());
        FavoritesActivity favourites = open(FavoritesActivity.class, next).get();
        RecyclerView rows = favourites.findViewById(R.id.favorites_list_rv);
        // Waits until one row per given id is laid out.
        waitFor(() -> rows.getChildCount() == productIds.length);
        return favourites;
    }
}
