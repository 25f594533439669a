/*
 * Drives the contragent list, its card and the trade point list over the demo database that
 * DemoApp.start loads for each test. The list fills in the background, so every check after an
 * action first polls with DemoApp.idleUntil. Rows are read by building views from the adapter:
 * names collects the first field, and clickRow and applyFilters act on the list and its filter
 * dialog. Some tests add rows through the OrmLite DAOs before the list reloads.
 */
package com.syridex.mobixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contragent list, its card, picking a contragent and picking a trade point. */
@RunWith(RobolectricTestRunner.class)
public class ContragentsTest {

    /**
     * GUID of the demo contragent ЧТУП «Корзинка-Восток»; pick mode returns it for that row, and
     * the trade point tests open that contragent.
     */
    private static final String VOSTOK_GUID = "b927178e-ec18-5b3d-a238-b989e56bbd3b";
    /**
     * Row backgrounds. The first row has debt -60.0 but gets NO_DEBT_COLOUR, so a negative balance
     * counts as no debt.
     */
    private static final int DEBT_COLOUR = Color.rgb(198, 198, 79);
    private static final int NO_DEBT_COLOUR = Color.rgb(185, 216, 169);

    /**
     * Opens the list from the main screen's btnKontragent or, for pick mode, with the extra the
     * picking screens put, and waits for its first page.
     */
    private static ContragentsActivity openList(boolean pick) throws InterruptedException {
        MainActivity main = DemoApp.start();
        main.findViewById(R.id.btnKontragent).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // In pick mode the intent that the button started is dropped, and a new one carries
        // RESULT_ATTRIBUTE as the picking screens set it.
        if (pick) {
            intent = new Intent(main, ContragentsActivity.class).putExtra(ContragentsActivity.RESULT_ATTRIBUTE, true);
        }
        ContragentsActivity list = Robolectric.buildActivity(ContragentsActivity.class, intent).setup().get();
        // The demo data has 14 contragents (see FirstLaunchTest), and all of them fit on the first
        // page.
        waitForRows(list, 14);
        return list;
    }

    private static List<String> names(Activity activity) {
        ListView lv = activity.findViewById(R.id.lvContragents);
        List<String> names = new ArrayList<>();
        // The null check lets this return an empty list while the first load is still running, so
        // waitForRows can poll from the start.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            names.add(((TextView) row(lv, i).findViewById(R.id.tvField1)).getText().toString());
        }
        return names;
    }

    private static View row(ListView lv, int position) {
        // Builds a fresh row from the adapter, so rows can be read whether or not the ListView has
        // laid them out.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static void waitForRows(Activity activity, int count) throws InterruptedException {
        DemoApp.idleUntil(() -> names(activity).size() == count);
        // idleUntil also returns when it times out, so this assert is what fails the test if the
        // count never arrives.
        assertEquals(count, names(activity).size());
    }

    private static void clickRow(ContragentsActivity list, String name) {
        ListView lv = list.findViewById(R.id.lvContragents);
        int position = names(list).indexOf(name);
        // The position is also passed as the id. The name must be on the current page, because
        // indexOf gives -1 otherwise.
        lv.performItemClick(row(lv, position), position, position);
    }

    /** Applies the filter dialog with the given boxes checked and, if not null, the network. */
    private static Dialog applyFilters(ContragentsActivity list, boolean debtors, boolean stopList, String network) {
        shadowOf(list).clickMenuItem(R.id.itemFilters);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.chbFilter1)).setChecked(debtors);
        ((CheckBox) dialog.findViewById(R.id.chbFilter2)).setChecked(stopList);
        CheckBox onlyNet = dialog.findViewById(R.id.chbFilter3);
        // performClick, unlike setChecked, fires the box's click listener. It is only clicked when
        // its state differs from whether a network is wanted.
        if (onlyNet.isChecked() != (network != null)) {
            onlyNet.performClick();
        }
        if (network != null) {
            Spinner spinner = dialog.findViewById(R.id.spnNetworks);
            // Every entry is compared and the last match is selected. If nothing matches, the
            // selection stays as it was.
            for (int i = 0; i < spinner.getCount(); i++) {
                if (network.equals(spinner.getItemAtPosition(i))) {
                    spinner.setSelection(i);
                }
            }
        }
        // The dialog is returned so that callers can inspect its spinner after the filters are
        // applied.
        dialog.findViewById(R.id.btnChangeFilters).performClick();
        return dialog;
    }

    /** Contragents list: the page line and its end, name order with debt colours, search, and sorting by debt. */
    @Test
    public void listSearchesSortsAndColoursRowsByDebt() throws Exception {
        ContragentsActivity list = openList(false);
        ListView lv = list.findViewById(R.id.lvContragents);
        assertEquals("Страница 1 из 1", list.currentPage.getText().toString());
        // On the only page, next keeps the rows and shows the end-of-list toast.
        list.findViewById(R.id.next).performClick();
        DemoApp.idleUntil(() -> "Вы достигли конца списка".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Вы достигли конца списка", ShadowToast.getTextOfLatestToast());
        assertEquals("ИП Лукашевич Наталья Ивановна", names(list).get(0));
        assertEquals("-60.0", ((TextView) row(lv, 0).findViewById(R.id.tvField3)).getText().toString());
        assertEquals(NO_DEBT_COLOUR, ((ColorDrawable) row(lv, 0).getBackground()).getColor());
        assertEquals(DEBT_COLOUR, ((ColorDrawable) row(lv, 1).getBackground()).getColor());

        list.sv.setQuery("Корзинка", true);
        waitForRows(list, 2);
        assertEquals(Arrays.asList("ООО «Корзинка-Запад»", "ЧТУП «Корзинка-Восток»"), names(list));
        // Clearing the query without submitting still brings back all 14 rows, so the list also
        // reacts to text changes, not only to submits.
        list.sv.setQuery("", false);
        waitForRows(list, 14);

        // After sorting by debt, ЧУП «Семейный маркет» comes first and ОАО «Добрый день» is last
        // at index 13 of 14.
        list.findViewById(R.id.sortByDebt).performClick();
        DemoApp.idleUntil(() -> names(list).get(0).equals("ЧУП «Семейный маркет»"));
        assertEquals("ЧУП «Семейный маркет»", names(list).get(0));
        assertEquals("ОАО «Добрый день»", names(list).get(13));
    }

    /** Contragents list paging: a search with no rows shows no pages; the end of a list of whole pages stays. */
    @Test
    public void pagingShowsNoPagesForNoRowsAndStopsAtTheEndOfWholePages() throws Exception {
        ContragentsActivity list = openList(false);
        list.sv.setQuery("Нет такого", true);
        waitForRows(list, 0);
        // An empty result shows page 0 of 0, not page 1 of 0.
        DemoApp.idleUntil(() -> "Страница 0 из 0".equals(list.currentPage.getText().toString()));
        assertEquals("Страница 0 из 0", list.currentPage.getText().toString());

        MyOpenHelper helper = DemoApp.helper(list);
        // 36 new contragents with distinct GUIDs plus the 14 demo ones make 50 rows.
        for (int i = 0; i < 36; i++) {
            ContragentDetails client = new ContragentDetails(0, "ООО «Клиент " + i + "»", null);
            client.setContragentGuid("client-" + i);
            helper.getContragentDao().create(client);
        }
        // Clearing the query reloads from the database, which brings in the rows just created.
        list.sv.setQuery("", false);
        waitForRows(list, 50);
        // The 50 rows fill exactly one page, so next must still report the end and keep page 1 of
        // 1 instead of moving to an empty second page.
        list.findViewById(R.id.next).performClick();
        DemoApp.idleUntil(() -> "Вы достигли конца списка".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Вы достигли конца списка", ShadowToast.getTextOfLatestToast());
        assertEquals(50, names(list).size());
        assertEquals("Страница 1 из 1", list.currentPage.getText().toString());
    }

    /** Contragents list filters: debtors, stop list, and one network listed once that shows all its members. */
    @Test
    public void filterDialogListsEachNetworkOnceAndShowsAllItsContragents() throws Exception {
        ContragentsActivity list = openList(false);

        // Each call sets both boxes, so the earlier filter is cleared: debtors alone give 9 of 14,
        // and the stop list alone gives 3.
        applyFilters(list, true, false, null);
        waitForRows(list, 9);
        applyFilters(list, false, true, null);
        waitForRows(list, 3);

        Dialog dialog = applyFilters(list, false, false, "Торговая сеть «Корзинка»");
        Spinner spinner = dialog.findViewById(R.id.spnNetworks);
        // The spinner holds two distinct networks, even though several contragents share
        // «Корзинка».
        assertEquals(Arrays.asList("Торговая сеть «Корзинка»", "Сеть магазинов «Добрый день»"),
                Arrays.asList(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1)));
        assertEquals(2, spinner.getCount());
        waitForRows(list, 4);
        assertEquals(Arrays.asList("ООО «Корзинка-Запад»", "ООО «Продукты у дома»",
                "ЧТУП «Корзинка-Восток»", "ЧУП «Семейный маркет»"), names(list));

        // The first launch stores each network (7 owners) and contact (2 per contragent) once.
        MyOpenHelper helper = DemoApp.helper(list);
        // 7 networks are stored once each, 14 contragents with 2 contacts each make 28 contacts,
        // and there are 24 trade points.
        assertEquals(7, helper.getNetworkInfoDao().countOf());
        assertEquals(28, helper.getContactInfoDao().countOf());
        assertEquals(24, helper.getTradingPointDao().countOf());

        // With no networks stored, the network filter is applied with the spinner empty.
        helper.getNetworkInfoDao().deleteBuilder().delete();
        // An empty string, unlike null, turns the network box on. With nothing in the spinner, the
        // selection loop finds no match.
        dialog = applyFilters(list, false, false, "");
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.spnNetworks)).getCount());
        // The dialog still closes on apply with an empty spinner.
        assertTrue(!dialog.isShowing());
    }

    /** Contragent card: a row opens the card; its tabs show details, trade points and contracts with the debt. */
    @Test
    public void rowOpensCardWithDetailsTradePointsAndContracts() throws Exception {
        ContragentsActivity list = openList(false);
        clickRow(list, "ЧТУП «Корзинка-Восток»");
        // The card intent started by the row click is captured and built by hand.
        Intent intent = shadowOf(list).getNextStartedActivity();
        ContragentCardActivity card = Robolectric.buildActivity(ContragentCardActivity.class, intent).setup().get();
        // Idling lets the card fill its fields before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ЧТУП «Корзинка-Восток»", text(card, R.id.etKontragent));
        assertEquals("191873245", text(card, R.id.etUnp));
        assertEquals("г. Минск, пр-т Независимости, 168", text(card, R.id.etJurAddress));
        assertEquals("Торговая сеть «Корзинка»", text(card, R.id.etNetwork));
        assertEquals("1245.75", text(card, R.id.etDebt));

        ViewGroup tabs = card.findViewById(R.id.myToolbar);
        // Tabs are children of myToolbar and switch on a touch event rather than a click: child 1
        // shows trade points and child 2 shows contracts.
        touch(tabs.getChildAt(1));
        ListView points = card.findViewById(R.id.lvObjects);
        assertEquals(3, points.getAdapter().getCount());
        assertEquals("Универсам «Корзинка» Уручье",
                ((TextView) points.getAdapter().getView(0, null, points).findViewById(R.id.tvField1)).getText());

        touch(tabs.getChildAt(2));
        ListView contracts = card.findViewById(R.id.lvContracts);
        assertEquals(2, contracts.getAdapter().getCount());
        // The contracts tab's total equals the card's debt field, 1245.75, summed over its 2
        // contracts.
        assertEquals("1245.75", text(card, R.id.tvTotalDebt));
    }

    /** Picking a contragent: started in pick mode as the order, route point and survey screens start it. */
    @Test
    public void pickModeReturnsTheRowGuid() throws Exception {
        ContragentsActivity list = openList(true);
        clickRow(list, "ЧТУП «Корзинка-Восток»");
        // In pick mode, a row click finishes with RESULT_OK and puts the row's GUID under the same
        // RESULT_ATTRIBUTE key that switched the mode on.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(VOSTOK_GUID, shadowOf(list).getResultIntent()
                .getStringExtra(ContragentsActivity.RESULT_ATTRIBUTE));
    }

    /** Picking a trade point: the order's client tab opens the chosen contragent's trade points; a row returns its id. */
    @Test
    public void objectsListShowsTradePointsAndReturnsTheRowId() throws Exception {
        MainActivity main = DemoApp.start();
        // The "cont" extra holds the contragent GUID whose trade points are listed, and
        // RESULT_ATTRIBUTE set to true makes a row click return a result.
        Intent intent = new Intent(main, ObjectsActivity.class)
                .putExtra(ObjectsActivity.RESULT_ATTRIBUTE, true).putExtra("cont", VOSTOK_GUID);
        ObjectsActivity objects = Robolectric.buildActivity(ObjectsActivity.class, intent).setup().get();
        ListView lv = objects.findViewById(R.id.lvObjects);
        DemoApp.idleUntil(() -> lv.getAdapter() != null);
        assertEquals(3, lv.getAdapter().getCount());
        // All 3 points fit on one page, so the range label reads from 0 to 3.
        assertEquals("Элементы с 0 по 3", objects.elems.getText().toString());
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("Магазин «Корзинка» Зелёный Луг", ((TextView) row.findViewById(R.id.tvField2)).getText());

        lv.performItemClick(row, 1, 1);
        // The expected id is looked up by the row's trade point GUID rather than written as a
        // number.
        int expected = DemoApp.helper(main).getTradingPointDao()
                .queryForEq("tradepoint_guid", "38e9acc9-6859-5616-befa-c91d28b0bbdf").get(0).dbPointId;
        assertEquals(Activity.RESULT_OK, shadowOf(objects).getResultCode());
        assertEquals(expected, shadowOf(objects).getResultIntent().getIntExtra(ObjectsActivity.RESULT_ATTRIBUTE, -1));
    }

    /** Trade point paging: the buttons step the trade points by 50 and stop at both ends of the list. */
    @Test
    public void objectsListPagesByFiftyAndStopsAtBothEnds() throws Exception {
        MainActivity main = DemoApp.start();
        MyOpenHelper helper = DemoApp.helper(main);
        // The parent_contragent column takes the contragent's database id, passed as a string
        // argument to the raw insert.
        String parent = String.valueOf(helper.getContragentDao().queryForEq("contragent_guid", VOSTOK_GUID).get(0).dbContragentId);
        // 117 inserted points plus the contragent's 3 demo points make 120.
        for (int i = 0; i < 117; i++) {
            helper.getTradingPointDao().updateRaw("INSERT INTO tradepoints_table (tradepoint_guid, tradepoint_name, parent_contragent) VALUES (?, ?, ?)",
                    "point-" + i, "Точка " + i, parent);
        }
        Intent intent = new Intent(main, ObjectsActivity.class).putExtra("cont", VOSTOK_GUID);
        ObjectsActivity objects = Robolectric.buildActivity(ObjectsActivity.class, intent).setup().get();
        // The pages are 50 wide: next moves 0–50 to 50–100 and then to 100–120, a third next stays
        // there, and prev steps back the same way and stays at 0–50.
        String[] clicks = {"next", "next", "next", "prev", "prev", "prev"};
        String[] shown = {"с 50 по 100", "с 100 по 120", "с 100 по 120", "с 50 по 100", "с 0 по 50", "с 0 по 50"};
        DemoApp.idleUntil(() -> objects.elems.getText().toString().equals("Элементы с 0 по 50"));
        for (int i = 0; i < clicks.length; i++) {
            objects.findViewById(clicks[i].equals("next") ? R.id.nextObjects : R.id.prevObjects).performClick();
            String expected = "Элементы " + shown[i];
            DemoApp.idleUntil(() -> objects.elems.getText().toString().equals(expected));
            // The message names the click and its index, so a failure shows which step went wrong.
            assertEquals(clicks[i] + " " + i, expected, objects.elems.getText().toString());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View tab) {
        // Only ACTION_DOWN at time 0 and coordinates 0,0 is sent, and the tabs react to it here.
        // The looper is then idled so the new tab's list exists before it is read.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
