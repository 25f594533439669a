/*
 * Checks what DemoApp.start leaves behind: the order-sum label with no orders, the row count of
 * each table loaded from the demo files, a route point linked to a stored contragent, and a second
 * route load that replaces rather than adds.
 */
package com.syridex.mobixapp;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.RoutePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first launch loads the five demo files and the main screen shows the order sum. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void firstLaunchLoadsDemoDataAndShowsOrderSum() throws Exception {
        MainActivity main = DemoApp.start();
        TextView sum = main.findViewById(R.id.textViewSumOrders);
        // The label is filled in the background, so the test waits for any text before comparing.
        DemoApp.idleUntil(() -> sum.getText().length() > 0);
        assertEquals(main.getString(R.string.sumOrders) + " 0.00 BYN", sum.getText().toString());

        MyOpenHelper helper = DemoApp.helper(main);
        assertEquals(3, helper.getStockDao().countOf());
        assertEquals(19, helper.getGoodDao().countOf());
        assertEquals(14, helper.getContragentDao().countOf());
        assertEquals(3, helper.getSurveyDao().countOf());
        assertEquals(3, helper.getRouteSetDao().countOf());
        assertEquals(12, helper.getRoutePointDao().countOf());

        // The point is found by contragent GUID, and its contragent id must lead back to a stored
        // row with the expected name.
        RoutePoint point = helper.getRoutePointDao().queryForEq("contragent_guid",
                "17a12d91-7841-5c50-8934-300209c78d51").get(0);
        assertEquals("ООО «Продукты у дома»", helper.getContragentDao()
                .queryForId(point.getContragentDetails().dbContragentId).getName());

        // A repeated sync loads the same route group again: the old sets' points go with them.
        main.loadRoutes("");
        assertEquals(3, helper.getRouteSetDao().countOf());
        assertEquals(12, helper.getRoutePointDao().countOf());
    }
}
