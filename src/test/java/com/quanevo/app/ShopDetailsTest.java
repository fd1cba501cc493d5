/*
 * Opens a product's details screen from the list the way a user would, then checks what it shows
 * and what its basket, plus, minus and heart buttons do against the stub server's cart, stock and
 * favourites. Every change goes through the server and comes back asynchronously, so each step
 * waits with waitFor. detailsWithTwoInTheCart seeds two pieces in u1's cart on the server before
 * the screen opens, so the starting amount has to come from the server. The later tests make the
 * server refuse a request or fail, and check that the screen shows the server's message or leaves
 * the heart unselected.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.activities.ProductDetailsActivity;
import com.quanevo.app.activities.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A product's details, opened from its image on the list, with the same basket and heart actions and the server's stock. */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailsTest extends ShopTest {

    @Test
    public void detailsShowTheProductAndChangeBasketAndFavourite() {
        signIn();
        ProductListActivity list = openList();
        // Tapping the image only records the started intent, so the test builds the details screen
        // from that intent itself.
        click(row(list, 0), R.id.product_ImgVw);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        ProductDetailsActivity screen = open(ProductDetailsActivity.class, details).get();
        // Waits for the name and for connected(screen), so the stock updates that follow reach
        // this screen.
        waitFor(() -> text(screen, R.id.product_name_tv).equals("Apples") && connected(screen));

        assertEquals("Fruit", text(screen, R.id.title));
        assertEquals("Crisp red apples, 1 kg", text(screen, R.id.product_desc_tv));
        assertEquals("₪12", text(screen, R.id.price_tv));
        // Each piece in the basket lowers this count by one. The steps below trace it as 5, 4, 3,
        // 4 and back to 5.
        assertEquals("5 pieces left", text(screen, R.id.tv_items_left));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.product_tags_rv)).getAdapter().getItemCount());

        click(screen, R.id.btn_action);
        waitFor(() -> text(screen, R.id.amount_tv).equals("1") && text(screen, R.id.number_on_basket_tv).equals("1"));
        assertEquals("4 pieces left", text(screen, R.id.tv_items_left));
        click(screen, R.id.plus_btn);
        waitFor(() -> text(screen, R.id.amount_tv).equals("2") && text(screen, R.id.tv_items_left).equals("3 pieces left"));
        click(screen, R.id.minus_btn);
        waitFor(() -> text(screen, R.id.amount_tv).equals("1") && text(screen, R.id.tv_items_left).equals("4 pieces left"));
        // The server's cart holds the amount the screen shows: 1 after a plus and a minus.
        assertEquals(Integer.valueOf(1), cart("u1").get("p1"));
        // Going from 1 to 0 removes the line, brings the add button back and leaves u1's cart
        // empty.
        click(screen, R.id.minus_btn);
        waitFor(() -> screen.findViewById(R.id.btn_action).getVisibility() == View.VISIBLE && text(screen, R.id.number_on_basket_tv).equals("0"));
        assertEquals("5 pieces left", text(screen, R.id.tv_items_left));
        assertTrue(cart("u1").isEmpty());
        // Waits until emitted reports p1 back at 5, so the list's stock is also restored.
        waitFor(() -> ShopListTest.emitted("p1", 5));

        // The heart is selected only once the server has answered, and the server's favourites
        // then contain p1.
        click(screen, R.id.btn_Favorite);
        waitFor(() -> screen.findViewById(R.id.btn_Favorite).isSelected());
        assertTrue(server.store.favourites("u1").contains("p1"));
    }

    /** The signed-in user's details of the product in that list row, with two of it in the cart. */
    private static ProductDetailsActivity detailsWithTwoInTheCart(String productId, int row) {
        // takenElsewhere puts two of the product in u1's cart on the server before the list opens,
        // which is why the wait below expects the screen to start at 2.
        signIn();
        takenElsewhere("u1", productId, 2);
        ProductListActivity list = openList();
        click(row(list, row), R.id.product_ImgVw);
        ProductDetailsActivity screen = open(ProductDetailsActivity.class, shadowOf(list).getNextStartedActivity()).get();
        waitFor(() -> text(screen, R.id.amount_tv).equals("2") && connected(screen));
        return screen;
    }

    @Test
    public void piecesLeftFollowTheServerAndItsRefusalIsShown() {
        // p2 is in row 1. With both pieces in the cart, 0 are left; after both are removed, 2 are
        // left.
        ProductDetailsActivity screen = detailsWithTwoInTheCart("p2", 1);
        assertEquals("0 pieces left", text(screen, R.id.tv_items_left));

        click(screen, R.id.minus_btn);
        waitFor(() -> text(screen, R.id.amount_tv).equals("1"));
        click(screen, R.id.minus_btn);
        waitFor(() -> screen.findViewById(R.id.btn_action).getVisibility() == View.VISIBLE);
        assertEquals("2 pieces left", text(screen, R.id.tv_items_left));
        waitFor(() -> ShopListTest.emitted("p2", 2));

        // another phone takes both before this one adds: the server's own words
        takenElsewhere("device-b", "p2", 2);
        // Nothing is left on the server now, so the add is refused and the popup shows the
        // server's text word for word.
        click(screen, R.id.btn_action);
        waitFor(() -> popup() != null);
        assertEquals("No more of this product in the box", popup());
    }

    @Test
    public void aLineGoneFromTheCartAndAFailedHeartAreShownAsTheyAre() {
        ProductDetailsActivity screen = detailsWithTwoInTheCart("p1", 0);

        // The line is removed on the server only; the screen still shows 2, so its minus request
        // is refused and the server's reply is shown.
        cart("u1").remove("p1"); // the basket's line ended on the server meanwhile
        click(screen, R.id.minus_btn);
        waitFor(() -> popup() != null);
        assertEquals("No Product in cart to delete", popup());

        // With the server down, the favourite request fails. settle gives it time to finish, and
        // the heart must stay unselected.
        server.down(true);
        click(screen, R.id.btn_Favorite);
        settle();
        assertFalse(screen.findViewById(R.id.btn_Favorite).isSelected());
    }
}
