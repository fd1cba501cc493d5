/*
 * Covers the drivers screen reached from the list's drawer, and how the list reacts when its
 * driver becomes inactive. openDrivers and pick carry out the activity-result round trip by hand:
 * they stop the list, open the drivers screen from the recorded intent, hand the picker's result
 * back to the list and bring the list forward again. Other shop tests reuse them, and use menuItem
 * to reach drawer screens. Rows load from the stub server, so both helpers wait until the rows are
 * present.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.activities.DriversListActivity;
import com.quanevo.app.activities.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Shop;

/** The drivers list from the drawer, and an inactive driver. */
@RunWith(RobolectricTestRunner.class)
public class ShopDriversTest extends ShopTest {

    @Test
    public void drawerMenusListsDriversByDistanceAndAPickShowsThatDriversProducts() {
        // introIntent opens the list as it is at launch, which is what the later restart and
        // resume act on.
        ActivityController<ProductListActivity> home = openList(introIntent());
        DriversListActivity picker = openDrivers(home);
        RecyclerView rows = picker.findViewById(R.id.drivers_list_rv);
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        // Rows are ordered nearest first, and this row's distance, theme, box and address come
        // from the seed data.
        assertEquals("0.6 km", text(first, R.id.distance_TV));
        assertEquals("FRUIT", text(first, R.id.theme_txtVW));
        assertEquals("BOX-101", text(first, R.id.driver_info_TxtVw));
        assertEquals("Rothschild Blvd 1, Tel Aviv", text(first, R.id.location_TxtVw));
        assertEquals("VEGETABLES", text(rows.findViewHolderForAdapterPosition(1).itemView, R.id.theme_txtVW));
        assertEquals("DAIRY", text(rows.findViewHolderForAdapterPosition(2).itemView, R.id.theme_txtVW));

        pick(home, picker, 1);

        // Picking finishes the drivers screen. The list, once it has the result, shows only the
        // chosen driver's single product.
        assertTrue(picker.isFinishing());
        ProductListActivity list = home.get();
        waitFor(() -> text(list, R.id.drvr_prdct_type_tv).equals("Vegetables") && text(row(list, 0), R.id.product_name_TxtVw).equals("Tomatoes"));
        assertEquals(1, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void anInactiveDriversProductsLeaveTheCartAndTheListSwitchesDriver() {
        ProductListActivity list = openList();
        // The guest device puts one of d1's products in the basket.
        click(row(list, 0), R.id.btn_addToBasket);
        waitFor(() -> text(list, R.id.number_on_basket_tv).equals("1"));

        // Setting d1's visibility to 0 on the server makes the list switch to another driver and
        // drop d1's products from the cart.
        Shop.driverVisibility(server, "d1", 0);

        waitFor(() -> text(list, R.id.drvr_prdct_type_tv).equals("Vegetables") && text(row(list, 0), R.id.product_name_TxtVw).equals("Tomatoes"));
        waitFor(() -> text(list, R.id.number_on_basket_tv).equals("0"));
        assertTrue(cart(DEVICE).isEmpty());
        // The piece that left the cart is back in p1's stock, which returns to 5.
        assertEquals(5, stock("p1"));
    }

    /** The drivers list opened from the drawer's "Menus" (the list behind it stopped), with its rows shown. */
    static DriversListActivity openDrivers(ActivityController<ProductListActivity> home) {
        Intent drivers = menuItem(home.get(), 0);
        assertEquals(DriversListActivity.class.getName(), drivers.getComponent().getClassName());
        // The list is paused and stopped before the drivers screen opens, as when it goes behind
        // it, so that pick can restart and resume it.
        home.pause().stop();
        DriversListActivity picker = open(DriversListActivity.class, drivers).get();
        RecyclerView rows = picker.findViewById(R.id.drivers_list_rv);
        // Three rows, one for each seeded driver, once they have loaded.
        waitFor(() -> rows.getChildCount() == 3);
        return picker;
    }

    /** Taps a driver's image; its result goes back to the list, which comes to the front again. */
    static void pick(ActivityController<ProductListActivity> home, DriversListActivity picker, int position) {
        RecyclerView rows = picker.findViewById(R.id.drivers_list_rv);
        click(rows.findViewHolderForAdapterPosition(position).itemView, R.id.driver_ImgVw);
        // The tap must set RESULT_OK. The result is then delivered to the list together with the
        // intent that opened the picker.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(home.get()).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Restart and resume bring the stopped list to the front, where it applies the result.
        home.restart().resume();
    }

    /** Taps a drawer menu item and returns the screen it starts. */
    static Intent menuItem(ProductListActivity list, int position) {
        // The drawer menu is opened first. The grid item is then clicked with the view its adapter
        // creates for that position.
        click(list, R.id.menu_ll);
        GridView menu = list.findViewById(R.id.menu_list);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        // Returns null if the item started nothing.
        return shadowOf(list).getNextStartedActivity();
    }
}
