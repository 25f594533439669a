/*
 * Tests the route screens on routes already stored when the app starts. The tests find a route by
 * the date of its first point through routeOn, and mark it editable through the route DAO when
 * they need to change it. Each screen is built by hand from the intent its caller started. Results
 * such as a new point or a contragent choice are delivered with receiveResult, here with RESULT_OK
 * passed directly. The checks read row fields by view id and depend on routes listed by date and
 * points by time.
 */
package com.syridex.mobixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syridex.mobixapp.data.RoutePoint;
import com.syridex.mobixapp.data.RouteSet;
import com.syridex.mobixapp.data.Visit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The routes list, creating a route, one route's points and a point's visit. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /** Routes list: period, open a route, delete an editable one; recycled rows keep read-only look. */
    @Test
    public void routesOfPeriodOpenAndDelete() throws Exception {
        // The 11.11.2020 route is made editable so that the list holds both kinds of rows; the
        // other two stay read-only.
        MainActivity main = DemoApp.start();
        RouteSet second = routeOn(main, "11.11.2020");
        second.setEditable(true);
        DemoApp.helper(main).getRouteSetDao().update(second);
        RoutesetActivity routes = DemoApp.open(main, R.id.btnMarshrut, RoutesetActivity.class);
        ListView lv = routes.findViewById(R.id.lvRoutes);
        // The default period shows all three stored routes, oldest first.
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("10.11.2020", text(lv.getChildAt(0), R.id.tvField1));
        assertEquals("4", text(lv.getChildAt(0), R.id.tvField2));
        assertEquals(View.INVISIBLE, lv.getChildAt(0).findViewById(R.id.buttonChange).getVisibility());

        // Row views reused the way the ListView recycles them: read-only for editable and back.
        View reused = lv.getAdapter().getView(1, lv.getChildAt(0), lv);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.buttonChange).getVisibility());
        reused = lv.getAdapter().getView(2, lv.getChildAt(1), lv);
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.buttonChange).getVisibility());
        // The row reused for a read-only route must not keep the rgb(170, 199, 165) background.
        assertNotEquals(Color.rgb(170, 199, 165), ((ColorDrawable) reused.getBackground()).getColor());

        // DatePicker months are zero-based, so month 10 is November; the period 11.11.2020 to
        // 12.11.2020 leaves two routes.
        shadowOf(routes).clickMenuItem(R.id.itemChoosePeriod);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dpPicker1)).updateDate(2020, 10, 11);
        ((DatePicker) dialog.findViewById(R.id.dpPicker2)).updateDate(2020, 10, 12);
        dialog.findViewById(R.id.btnChangePeriod).performClick();
        idle();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("11.11.2020", text(lv.getChildAt(0), R.id.tvField1));

        // Opening the read-only 12.11 route passes its date and editable=false; because
        // getBooleanExtra defaults to true here, a missing extra would fail the check.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent open = shadowOf(routes).getNextStartedActivity();
        assertEquals(SingleRouteActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("12.11.2020", open.getStringExtra("choosen_route_date"));
        assertFalse(open.getBooleanExtra("editable", true));

        // The change button on the editable 11.11 row deletes that route, shows a toast and leaves
        // only 12.11.
        lv.getChildAt(0).findViewById(R.id.buttonChange).performClick();
        idle();
        assertEquals("Маршрут успешно удален", ShadowToast.getTextOfLatestToast());
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("12.11.2020", text(lv.getChildAt(0), R.id.tvField1));
    }

    /**
     * A new route: refusals, points added, edited and deleted, then stored on the date the
     * date tab shows again, and listed in the default period.
     */
    @Test
    public void createRoute() throws Exception {
        MainActivity main = DemoApp.start();
        // Yesterday serves as a date with no stored route; day is its dd.MM.yyyy text, the form
        // the list and the stored points use.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String day = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(yesterday.getTime());
        RoutesetActivity routes = DemoApp.open(main, R.id.btnMarshrut, RoutesetActivity.class);
        shadowOf(routes).getOptionsMenu().performIdentifierAction(R.id.itemNewRoute, 0);
        Intent createIntent = shadowOf(routes).getNextStartedActivity();
        CreateRouteActivity create = Robolectric.buildActivity(CreateRouteActivity.class,
                createIntent).setup().get();
        idle();
        DatePicker date = create.findViewById(R.id.datePicker);
        // 12.11.2020 already has a route, so creation is refused before any points are checked;
        // the second refusal comes from the empty point list.
        date.updateDate(2020, 10, 12);
        create.findViewById(R.id.buttonCreateRoute).performClick();
        assertEquals("На выбранную дату уже существует маршрут", ShadowToast.getTextOfLatestToast());
        date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH));
        create.findViewById(R.id.buttonCreateRoute).performClick();
        assertEquals("Не выбраны точки маршрута", ShadowToast.getTextOfLatestToast());

        // Points tab; each addPoint round-trip adds one row.
        create.findViewById(R.id.buttonFragmentPoints).performClick();
        idle();
        // The KORZINKA point takes trade point position 1 of that contragent's spinner, and the
        // NEMIGA point takes position 0.
        addPoint(create, 6, 40, KORZINKA, 1);
        addPoint(create, 11, 30, NEMIGA, 0);
        ListView lv = create.findViewById(R.id.lvPoints);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Магазин «Корзинка» Зелёный Луг", text(lv.getChildAt(0), R.id.tvFieldObject));

        // Editing: the picker starts at the point's time; another contragent drops the old
        // contragent's trade point (saved before the spinner settles).
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent editIntent = shadowOf(create).getNextStartedActivity();
        CreateRoutePointActivity edit = Robolectric.buildActivity(CreateRoutePointActivity.class,
                editIntent).setup().get();
        idle();
        ((TimePicker) edit.findViewById(R.id.timePicker)).setMinute(15);
        chooseContragent(edit, PRODUKTY);
        edit.findViewById(R.id.buttonCreatePoint).performClick();
        // The result code is given as RESULT_OK rather than read from the edit screen.
        shadowOf(create).receiveResult(editIntent, Activity.RESULT_OK,
                shadowOf(edit).getResultIntent());
        idle();
        // Only the minute changed, so 06:40 becomes 06:15.
        assertEquals("06:15", text(lv.getChildAt(0), R.id.tvFieldTime));
        assertEquals("ООО «Продукты у дома»", text(lv.getChildAt(0), R.id.tvFieldContragent));
        assertNotEquals("Магазин «Корзинка» Зелёный Луг", text(lv.getChildAt(0), R.id.tvFieldObject));

        // Deleting the first point leaves the 11:30 point at the top.
        lv.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        idle();
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("11:30", text(lv.getChildAt(0), R.id.tvFieldTime));

        // Returning to the date tab builds its picker again, so the picker is fetched anew; it
        // must still show yesterday.
        create.findViewById(R.id.buttonFragmentDate).performClick();
        idle();
        date = create.findViewById(R.id.datePicker);
        assertEquals(yesterday.get(Calendar.DAY_OF_MONTH), date.getDayOfMonth());
        create.findViewById(R.id.buttonCreateRoute).performClick();
        assertTrue(create.isFinishing());
        // The routes list reloads on the result, and yesterday's new route sorts last, after the
        // three 2020 routes.
        shadowOf(routes).receiveResult(createIntent, shadowOf(create).getResultCode(), null);
        idle();
        ListView routesLv = routes.findViewById(R.id.lvRoutes);
        assertEquals(4, routesLv.getAdapter().getCount());
        assertEquals(day, text(routesLv.getChildAt(3), R.id.tvField1));
        // The stored point keeps yesterday's date with the chosen time and zero seconds, and it
        // refers by database id to the trade point at position 0 of NEMIGA's list.
        RoutePoint point = (RoutePoint) routeOn(routes, day).getRoutePoints().toArray()[0];
        assertEquals(day + " 11:30:00", point.getDateTimeWithoutParse());
        assertEquals("Гастроном «Немига»", DemoApp.helper(routes).getTradingPointDao()
                .queryForId(point.getTradePoint().dbPointId).getName());
    }

    /**
     * One route's points in time order, a ticked point kept when its row is rebuilt; adding
     * and deleting on an editable route.
     */
    @Test
    public void singleRoutePoints() throws Exception {
        MainActivity main = DemoApp.start();
        // The 10.11.2020 route is made editable so that points can be added and deleted; it is the
        // first row of the routes list.
        RouteSet first = routeOn(main, "10.11.2020");
        first.setEditable(true);
        DemoApp.helper(main).getRouteSetDao().update(first);
        SingleRouteActivity route = openRoute(DemoApp.open(main, R.id.btnMarshrut, RoutesetActivity.class), 0);
        ListView lv = route.findViewById(R.id.lvSingleRoute);
        // Four points are shown in time order, and the first is already marked visited.
        assertEquals(4, lv.getAdapter().getCount());
        View row = lv.getChildAt(0);
        assertEquals("ООО «Продукты у дома»", text(row, R.id.tvField1));
        assertEquals("г. Минск  ул. Притыцкого  62 ", text(row, R.id.tvField2));
        assertEquals("10.11.2020 09:00", text(row, R.id.tvField4));
        assertEquals("Согласовать акционную выкладку сахара", text(row, R.id.tvField5));
        assertTrue(((CheckBox) row.findViewById(R.id.chbVisited)).isChecked());
        assertFalse(((CheckBox) lv.getChildAt(1).findViewById(R.id.chbVisited)).isChecked());
        // A ticked point is still ticked when its row is built again (scrolled back into view).
        lv.getChildAt(1).findViewById(R.id.chbVisited).performClick();
        assertTrue(((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.chbVisited)).isChecked());

        // A new point at 13:00 for NEMIGA, with the trade point spinner left at its default.
        shadowOf(route).getOptionsMenu().performIdentifierAction(R.id.itemNewPoint, 0);
        Intent intent = shadowOf(route).getNextStartedActivity();
        CreateRoutePointActivity point = Robolectric.buildActivity(CreateRoutePointActivity.class,
                intent).setup().get();
        ((TimePicker) point.findViewById(R.id.timePicker)).setHour(13);
        chooseContragent(point, NEMIGA);
        idle();
        point.findViewById(R.id.buttonCreatePoint).performClick();
        shadowOf(route).receiveResult(intent, Activity.RESULT_OK, shadowOf(point).getResultIntent());
        idle();
        assertEquals("Точка успешно создана", ShadowToast.getTextOfLatestToast());
        assertEquals(5, lv.getAdapter().getCount());
        // The 13:00 point sorts into position 3, after the three earlier points of that day, so
        // the list is reordered by time on reload.
        View added = lv.getAdapter().getView(3, null, lv);
        assertEquals("10.11.2020 13:00", text(added, R.id.tvField4));
        assertEquals("г. Минск  ул. Немига  8 ", text(added, R.id.tvField2));

        // Deleting the 09:00 point makes 10:30 the first.
        lv.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        idle();
        assertEquals("Путевая точка успешно удалена", ShadowToast.getTextOfLatestToast());
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("10.11.2020 10:30", text(lv.getChildAt(0), R.id.tvField4));
    }

    /**
     * A point's visit: details, the visited button and an order for its client; a point with
     * no trade point.
     */
    @Test
    public void visitFromPoint() throws Exception {
        MainActivity main = DemoApp.start();
        // A point with no trade point (the zero GUID) gives its visit that GUID.
        RoutePoint noObject = (RoutePoint) routeOn(main, "10.11.2020").getRoutePoints().toArray()[2];
        noObject.setObjectGUID("00000000-0000-0000-0000-000000000000");
        DemoApp.helper(main).getRoutePointDao().update(noObject);
        SingleRouteActivity route = openRoute(DemoApp.open(main, R.id.btnMarshrut, RoutesetActivity.class), 0);
        ListView lv = route.findViewById(R.id.lvSingleRoute);
        // Each row keeps its Visit under the tagVisitId tag of llOut; row 2's Visit must carry the
        // GUID written to that point.
        assertEquals("00000000-0000-0000-0000-000000000000",
                ((Visit) lv.getChildAt(2).findViewById(R.id.llOut).getTag(R.id.tagVisitId)).objectGuid);
        // Row 1 opens the visit screen, which fills its fields from the point and from its
        // contragent and trade point.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        VisitActivity visit = DemoApp.next(route, VisitActivity.class);
        assertEquals("ЧТУП «Корзинка-Восток»", ((TextView) visit.findViewById(R.id.etKontragent)).getText().toString());
        assertEquals("Универсам «Корзинка» Уручье", ((TextView) visit.findViewById(R.id.etObject)).getText().toString());
        assertEquals("г. Минск  пр-т Независимости  168 ", ((TextView) visit.findViewById(R.id.etAddress)).getText().toString());
        assertEquals("10.11.2020 10:30", ((TextView) visit.findViewById(R.id.etTime)).getText().toString());
        assertEquals("Забрать подписанную накладную", ((TextView) visit.findViewById(R.id.etComment)).getText().toString());

        // btnVisited stores visited = 1 on the point at once; it is read back through the visit's
        // routepointID.
        visit.findViewById(R.id.btnVisited).performClick();
        RoutePoint point = DemoApp.helper(visit).getRoutePointDao().queryForId(visit.visit.routepointID);
        assertEquals(1, point.visited);

        // btnCreateOrder starts OrderActivity with the visit's contragent and trade point GUIDs as
        // extras.
        visit.findViewById(R.id.btnCreateOrder).performClick();
        Intent order = shadowOf(visit).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(KORZINKA, order.getStringExtra("GUIDContragent"));
        assertEquals("fd80b718-bac3-5c2d-9d0d-b6205c9db606", order.getStringExtra("GUIDObject"));
    }

    /**
     * Clicks the routes row at the position, passing the position as the id too, and returns the
     * SingleRouteActivity taken through DemoApp.next.
     */
    private static SingleRouteActivity openRoute(RoutesetActivity routes, int position) {
        ListView lv = routes.findViewById(R.id.lvRoutes);
        lv.performItemClick(lv.getChildAt(position), position, position);
        return DemoApp.next(routes, SingleRouteActivity.class);
    }

    /**
     * Contragent GUIDs in the form the contragent pick returns them; they are used because
     * chooseContragent skips the list and answers with a GUID.
     */
    private static final String PRODUKTY = "17a12d91-7841-5c50-8934-300209c78d51";
    private static final String KORZINKA = "b927178e-ec18-5b3d-a238-b989e56bbd3b";
    private static final String NEMIGA = "cbb1c213-9502-5710-a6d2-9dd1a4f4a208";

    /**
     * Adds one point through CreateRoutePointActivity. It sets the time and answers the contragent
     * pick, then idles so the trade point spinner holds that contragent's points before one is
     * selected by position. The new point is then delivered back to the route being created.
     */
    private static void addPoint(CreateRouteActivity create, int hour, int minute,
            String contragentGuid, int tradePoint) {
        create.findViewById(R.id.buttonCreatePoint).performClick();
        Intent intent = shadowOf(create).getNextStartedActivity();
        CreateRoutePointActivity point = Robolectric.buildActivity(CreateRoutePointActivity.class,
                intent).setup().get();
        TimePicker picker = point.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        chooseContragent(point, contragentGuid);
        idle();
        ((Spinner) point.findViewById(R.id.spinnerObjects)).setSelection(tradePoint);
        point.findViewById(R.id.buttonCreatePoint).performClick();
        shadowOf(create).receiveResult(intent, Activity.RESULT_OK,
                shadowOf(point).getResultIntent());
        idle();
    }

    /** Answers the contragent pick the way ContragentsActivity does in pick mode. */
    private static void chooseContragent(CreateRoutePointActivity point, String guid) {
        // No ContragentsActivity is built; the pick request is answered at once with the GUID
        // under RESULT_ATTRIBUTE.
        point.findViewById(R.id.buttonChooseContragent).performClick();
        Intent pick = shadowOf(point).getNextStartedActivity();
        shadowOf(point).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(ContragentsActivity.RESULT_ATTRIBUTE, guid));
    }

    /**
     * Finds the stored route whose first point's date-time text starts with the dd.MM.yyyy date;
     * when none matches, the test fails with the date as the message.
     */
    private static RouteSet routeOn(Activity activity, String date) throws Exception {
        for (RouteSet set : DemoApp.helper(activity).getRouteSetDao().queryForAll()) {
            if (((RoutePoint) set.getRoutePoints().toArray()[0]).getDateTimeWithoutParse()
                    .startsWith(date)) {
                return set;
            }
        }
        throw new AssertionError(date);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
