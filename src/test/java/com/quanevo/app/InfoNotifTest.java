/*
 * Drives the notifications activity against ServerTest's stub server and checks its recycler list:
 * a coupon row first, then a product discount row that hides the code field. It then pushes one
 * view holder through both row types by calling the adapter directly, to check that a recycled row
 * shows its code again. Last, it toggles the coupon's description between its collapsed and
 * expanded line limits.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notifications screen lists the user's coupons, then the products on discount. */
@RunWith(RobolectricTestRunner.class)
public class InfoNotifTest extends ServerTest {

    /**
     * Reads a row's text by view id; the cast throws ClassCastException if the id names a view
     * that is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationsListTheUsersCouponsThenProductDiscountsAndExpand() {
        InfoTest.prefs("en", "u1");
        NotifActivity notif = Robolectric.buildActivity(NotifActivity.class).setup().get();
        RecyclerView rv = notif.findViewById(R.id.available_coupons_rv);
        // Two attached children means one coupon row and one product row are bound; the assertions
        // below read them as child 0 and child 1.
        waitFor(() -> rv.getChildCount() == 2);

        View coupon = rv.getChildAt(0), product = rv.getChildAt(1);
        assertEquals("Welcome discount", text(coupon, R.id.coupon_title_tv));
        assertEquals("WELCOME10", text(coupon, R.id.coupon_code_tv));
        assertEquals("10% off your next order of 50 or more, until the end of the month.", text(coupon, R.id.coupon_long_desc_tv));
        assertEquals("Mango", text(product, R.id.coupon_title_tv));
        assertEquals(View.GONE, product.findViewById(R.id.coupon_code_tv).getVisibility());
        assertEquals("20% off Mango while stock lasts", text(product, R.id.coupon_long_desc_tv));
        // the product's row, scrolled back onto the coupon, shows its code again
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        // The holder is created with position 1's view type, bound to the product and then to the
        // coupon, as a recycled row would be. The product binding hides the code, so the coupon
        // binding must set it back to VISIBLE.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(1));
        a.bindViewHolder(h, 1);
        a.bindViewHolder(h, 0);
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.coupon_code_tv).getVisibility());

        TextView more = coupon.findViewById(R.id.view_more_btn), content = coupon.findViewById(R.id.coupon_long_desc_tv);
        // The two clicks check the toggle both ways: 100 lines and "View less" when open, back to
        // 2 lines and "View more" when closed.
        more.performClick();
        assertEquals(100, content.getMaxLines());
        assertEquals("View less", more.getText().toString());
        more.performClick();
        assertEquals(2, content.getMaxLines());
        assertEquals("View more", more.getText().toString());
    }
}
