/*
 * Two product lists built from one intro intent, with a details screen opened from one of them,
 * check that stock changes follow across clients. A socket carries each add to the other screens.
 * The "Cart refreshed" push makes the list, details, favourites and basket count fetch their data
 * again. openDetails taps the first row's image and opens the Intent the list started through
 * open, so the screen is closed after the test. It returns once the screen shows apples and its
 * socket is connected.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.activities.FavoritesActivity;
import com.quanevo.app.activities.ProductDetailsActivity;
import com.quanevo.app.activities.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/** Another client's stock change, live, and the refetch on the "Cart refreshed" push. */
@RunWith(RobolectricTestRunner.class)
public class ShopLiveTest extends ShopTest {

    @Test
    public void stockFollowsAnotherClientsChangeOnListAndDetails() {
        // One intent serves both lists, so the intro runs once and both show the same driver's
        // box.
        Intent intent = introIntent();
        ProductListActivity one = openList(intent).get();
        ProductListActivity other = openList(intent).get();
        ProductDetailsActivity details = openDetails(other);

        click(row(one, 0), R.id.btn_addToBasket);
        // The add from one takes p1 from 5 to 4, and the other list and the details update without
        // a reload.
        waitFor(() -> text(row(other, 0), R.id.pieces_TxtVw).equals("4 pieces left"));
        waitFor(() -> text(details, R.id.tv_items_left).equals("4 pieces left"));

        // The details add is a second apple from the same device, so its counter reads 2 and the
        // stock falls to 3 on every screen.
        click(details, R.id.btn_action);
        waitFor(() -> text(details, R.id.number_on_basket_tv).equals("2"));
        assertEquals(3, stock("p1"));
        waitFor(() -> text(row(one, 0), R.id.pieces_TxtVw).equals("3 pieces left"));
        waitFor(() -> text(row(other, 0), R.id.pieces_TxtVw).equals("3 pieces left"));
    }

    @Test
    public void cartRefreshedPushRefetchesListDetailsFavouritesAndBasket() {
        // u1 starts with one banana in the cart and two favourites, and the screens are waited for
        // until they show both.
        signIn();
        takenElsewhere("u1", "p2", 1);
        server.store.favourites("u1").addAll(Set.of("p1", "p2"));
        ProductListActivity list = openList();
        ProductDetailsActivity details = openDetails(list);
        FavoritesActivity favourites = open(FavoritesActivity.class, new Intent(list, FavoritesActivity.class)).get();
        RecyclerView favouriteRows = favourites.findViewById(R.id.favorites_list_rv);
        waitFor(() -> favouriteRows.getChildCount() == 2 && text(list, R.id.number_on_basket_tv).equals("1"));

        // on the server: this cart ran out (its banana back in the box), another device took three
        // apples, and the banana left the favourites elsewhere
        cart("u1").clear();
        server.store.product("p2").addProperty("quantity", 2);
        // Stock p1 becomes 5 - 3 = 2, the "2 pieces left" the list and details must reach.
        takenElsewhere("device-b", "p1", 3);
        server.store.favourites("u1").remove("p2");

        // The push reaches the messaging service, not any screen's socket, and every open screen
        // must still fetch again.
        cartRefreshedPush();

        waitFor(() -> text(row(list, 0), R.id.pieces_TxtVw).equals("2 pieces left"));
        // The bananas row shows the add button again once the emptied cart is fetched.
        waitFor(() -> row(list, 1).findViewById(R.id.btn_addToBasket).getVisibility() == View.VISIBLE);
        waitFor(() -> text(list, R.id.number_on_basket_tv).equals("0"));
        waitFor(() -> text(details, R.id.tv_items_left).equals("2 pieces left"));
        waitFor(() -> favouriteRows.getChildCount() == 1);
        assertEquals("Apples", text(favouriteRows.getChildAt(0), R.id.product_name_TxtVw));
    }

    /** The details of the first product of list, opened from its image, once shown and connected. */
    static ProductDetailsActivity openDetails(ProductListActivity list) {
        click(row(list, 0), R.id.product_ImgVw);
        // Robolectric only records the intent the tap started, so this builds the details screen
        // from it.
        ProductDetailsActivity details = open(ProductDetailsActivity.class, shadowOf(list).getNextStartedActivity()).get();
        waitFor(() -> text(details, R.id.product_name_tv).equals("Apples") && connected(details));
        return details;
    }
}
