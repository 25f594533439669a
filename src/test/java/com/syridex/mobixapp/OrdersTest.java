/*
 * Drives the order screens under Robolectric, where each started activity has to be built by hand
 * from the intent its caller started and its result handed back with receiveResult. The tests go
 * from the main screen through the pickers, the goods chooser and the sale screen into
 * OrderActivity. They then check the rows stored through the helper's DAOs and what the orders
 * list and the main screen show afterwards. A later screen only sees what earlier ones saved, so
 * the steps in a test must run in their written order. The helpers idle the main looper after each
 * action so that posted work has run before the next check.
 */
package com.syridex.mobixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.Order;
import com.syridex.mobixapp.data.SoldGood;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** The order screen, the orders list and the order faults. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Texts of a contragent, two trade points and a stock as the lists show them; rowWith matches
     * them exactly against row texts, so they must equal the displayed names character for
     * character.
     */
    static final String PRODUCTS = "ООО «Продукты у дома»";
    static final String PRITYTSKOGO = "Магазин «Продукты у дома» на Притыцкого";
    static final String GOMEL = "Склад филиала (Гомель)";
    static final String GORKA = "Магазин «Продукты у дома» в Каменной Горке";

    @Test
    public void newOrderWithGoodsIsSavedAndCountedOnMainScreen() throws Exception {
        MainActivity main = DemoApp.start();
        OrderActivity order = DemoApp.open(main, R.id.btnOrder, OrderActivity.class);
        // Saving before any good is chosen must be refused with an alert, and the screen must stay
        // open; checking this first keeps the stored order count at exactly one later.
        order.findViewById(R.id.buttonCreateOrder).performClick();
        assertEquals("Пожалуйста, выберите товар для заказа.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(order.isFinishing());

        pick(order, R.id.buttonChooseStock, R.id.lvStocks, "Основной склад (Минск)");
        pick(order, R.id.buttonChooseContragent, R.id.lvContragents, PRODUCTS);
        pick(order, R.id.buttonChooseObject, R.id.lvObjects, PRITYTSKOGO);
        assertEquals(PRODUCTS, text(order, R.id.chosenContragent));
        assertEquals(PRITYTSKOGO, text(order, R.id.chosenObject));
        ((EditText) order.findViewById(R.id.editTextComment)).setText("до обеда. ");

        // The goods tab holds the chooser button and the lines list used below, so it must be
        // shown before chooseGood is called.
        click(order, R.id.buttonFragmentGood);
        // water: amount typed, price from the spinner's second type
        SingleGoodSaleActivity sale = chooseGood(order, "Напитки", "Вода минеральная газированная 1,5 л");
        // Typing 25 units makes the screen work out the package count itself (4.1) and fill in the
        // price of the first price type, 0.95; selecting spinner position 2 then switches the
        // price to 1.19.
        type(sale, R.id.goodAmountOrder, "25");
        assertEquals("4.1", text(sale, R.id.amountPackagesOrder));
        assertEquals("0.95", text(sale, R.id.editTextPrice));
        ((Spinner) sale.findViewById(R.id.spinnerPrices)).setSelection(2);
        // Spinner selection callbacks are posted, so the looper has to run before the price field
        // changes.
        idle();
        assertEquals("1.19", text(sale, R.id.editTextPrice));
        confirm(order, sale, R.id.buttonConfirm);
        // sugar: packages and a typed price, then confirm and add another
        sale = chooseGood(order, "Бакалея", "Сахар-песок 1 кг");
        // Three packages give 30.0 units, so this good's package holds 10 units; the typed 2.50
        // replaces the list price.
        type(sale, R.id.amountPackagesOrder, "3");
        assertEquals("30.0", text(sale, R.id.goodAmountOrder));
        type(sale, R.id.editTextPrice, "2.50");
        // Confirm-and-add makes the order reopen the goods chooser by itself, so the next call
        // takes the order's next started request without clicking the chooser button; a null
        // folder means the good is looked for in the chooser's first list.
        confirm(order, sale, R.id.buttonConfirmAndAdd);
        sale = chooseGoodInOpenChooser(order, null, "Пакет-майка 30х55 см");
        type(sale, R.id.goodAmountOrder, "100");
        confirm(order, sale, R.id.buttonConfirm);
        ListView lines = order.findViewById(R.id.listGoods);
        // Three lines now: water, sugar and bags.
        assertEquals(3, lines.getAdapter().getCount());

        // edit the water line: it opens with its own price, amount and packages
        clickRow(lines, 0);
        // Tapping a line starts the sale screen for result with that line's data; the amount comes
        // back as 25.0 although 25 was typed.
        IntentForResult edit = shadowOf(order).getNextStartedActivityForResult();
        sale = Robolectric.buildActivity(SingleGoodSaleActivity.class, edit.intent).setup().get();
        idle();
        assertEquals("1.19", text(sale, R.id.editTextPrice));
        assertEquals("25.0", text(sale, R.id.goodAmountOrder));
        assertEquals("4.1", text(sale, R.id.amountPackagesOrder));
        type(sale, R.id.editTextPrice, "1.20");
        sale.findViewById(R.id.buttonConfirm).performClick();
        // An edited line returns straight to the order with no chooser in between, so confirm()
        // and its chooser fields are not used here.
        shadowOf(order).receiveResult(edit.intent, shadowOf(sale).getResultCode(), shadowOf(sale).getResultIntent());
        idle();
        // delete the bag line
        lines.getAdapter().getView(2, null, lines).findViewById(R.id.buttonDelete).performClick();
        idle();
        // Two lines remain once the bag line is deleted. The sum is 25 × 1.20 + 30 × 2.50 = 30 +
        // 75 = 105.00, which shows that the edited price 1.20 replaced 1.19.
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("25.0", ((TextView) lines.getAdapter().getView(0, null, lines)
                .findViewById(R.id.tvField2)).getText().toString());
        assertEquals("105.00 BYN", text(order, R.id.textSumOfOrder));

        // Totals tab: units 25 + 30 = 55.00 and packages 4.1 + 3 = 7.10; the weight is checked as
        // the app computes it.
        click(order, R.id.buttonFragmentTotal);
        assertEquals("55.00", text(order, R.id.amountOverall));
        assertEquals("7.10", text(order, R.id.amountPackages));
        assertEquals("68.13", text(order, R.id.overallWeight));

        // Saving now succeeds and finishes the screen; the stored order holds the GUIDs of the
        // picked contragent, trade point and stock rather than their names.
        order.findViewById(R.id.buttonCreateOrder).performClick();
        assertTrue(order.isFinishing());
        List<Order> orders = DemoApp.helper(main).getOrderDao().queryForAll();
        assertEquals(1, orders.size());
        Order saved = orders.get(0);
        assertEquals("17a12d91-7841-5c50-8934-300209c78d51", saved.contragentGUID);
        assertEquals("4b7c08f7-ccf4-5ac6-a733-00bdc9b1aa7e", saved.object);
        // The stored comment is the typed text with the trade point's name appended.
        assertEquals("до обеда. " + PRITYTSKOGO, saved.getComment());
        assertEquals("2fc3548c-4f8f-5623-b677-23d54d98bad6", saved.getStockGUID());
        // Lines are compared as title, amount and price text so that the check covers the price
        // edit; the deleted bag line must not be stored.
        List<String> savedLines = new ArrayList<>();
        for (SoldGood line : saved.getSoldGood()) {
            savedLines.add(line.title + " " + line.amount + " x " + line.getPrice());
        }
        assertEquals(List.of("Вода минеральная газированная 1,5 л 25.0 x 1.2",
                "Сахар-песок 1 кг 30.0 x 2.5"), savedLines);

        // A fresh main screen computes today's total from the stored orders; the text fills
        // asynchronously, so the test waits for the currency suffix before comparing.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView sum = again.findViewById(R.id.textViewSumOrders);
        DemoApp.idleUntil(() -> sum.getText().toString().endsWith("BYN"));
        assertEquals("Сумма заказов за сегодня: 105.00 BYN", sum.getText().toString());
    }

    /**
     * A date set in the order's date dialog is stored as dd.MM.yyyy, here 29 February 2024 as
     * 29.02.2024, even though it is neither today nor in the current year.
     */
    @Test
    public void orderDatedInAnotherYearKeepsThatDate() throws Exception {
        MainActivity main = DemoApp.start();
        Calendar leapDay = new GregorianCalendar(2024, Calendar.FEBRUARY, 29);
        saveOrder(main, leapDay, null);
        assertEquals("29.02.2024", DemoApp.helper(main).getOrderDao().queryForAll().get(0).getDate());
    }

    @Test
    public void ordersOfAPeriodOpenedChangedSavedAndDeleted() throws Exception {
        MainActivity main = DemoApp.start();
        // One order is saved three days back with a trade point and one today without; a period
        // from five days ago to yesterday must list only the first.
        Calendar threeDaysAgo = daysAgo(3);
        saveOrder(main, threeDaysAgo, PRITYTSKOGO);
        saveOrder(main, null, null);
        // The stored date string of the first order is reused to match both the list row and the
        // order screen's header.
        String stored = DemoApp.helper(main).getOrderDao().queryForAll().get(0).getDate();

        OrdersActivity orders = ordersOfPeriod(main, daysAgo(5), daysAgo(1));
        ListView lv = orders.findViewById(R.id.lvOrders);
        assertEquals(1, lv.getAdapter().getCount());
        assertTrue(texts(lv.getAdapter().getView(0, null, lv)).containsAll(List.of(PRODUCTS, stored)));

        // Opening from the list starts OrderActivity for result, so the list can reload when that
        // screen returns.
        clickRow(lv, 0);
        IntentForResult request = shadowOf(orders).getNextStartedActivityForResult();
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, request.intent).setup().get();
        idle();
        assertEquals("Дата: " + stored, text(order, R.id.orderDate));
        assertEquals(PRITYTSKOGO, text(order, R.id.chosenObject));
        // Changing the trade point, stock and comment of an existing order must update it in
        // place, and its date stays the stored one.
        pick(order, R.id.buttonChooseObject, R.id.lvObjects, GORKA);
        pick(order, R.id.buttonChooseStock, R.id.lvStocks, GOMEL);
        ((EditText) order.findViewById(R.id.editTextComment)).setText("после обеда");
        order.findViewById(R.id.buttonCreateOrder).performClick();
        assertTrue(order.isFinishing());
        Order changed = DemoApp.helper(main).getOrderDao().queryForAll().get(0);
        assertEquals(stored, changed.getDate());
        assertEquals("9ef15855-7f59-55b3-abd7-03c418a4df22", changed.object);
        assertEquals("после обеда", changed.getComment());
        // The expected stock GUID is looked up by title through the stock DAO rather than written
        // out.
        assertEquals(DemoApp.helper(main).getStockDao().queryForEq("title", GOMEL).get(0).getStockGUID(),
                changed.getStockGUID());

        // The adapter is captured before the result is delivered, so the wait ends only once the
        // list has been rebuilt; the result data is passed as null.
        ListAdapter beforeResult = lv.getAdapter();
        shadowOf(orders).receiveResult(request.intent, shadowOf(order).getResultCode(), null);
        DemoApp.idleUntil(() -> lv.getAdapter() != beforeResult);
        ListAdapter beforeDelete = lv.getAdapter();
        // Delete asks for confirmation. Only the positive button removes the order, after which
        // the list is rebuilt empty; today's order lies outside the period and stays in the table,
        // giving a count of 1.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.buttonDelete).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DemoApp.idleUntil(() -> lv.getAdapter() != beforeDelete);
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(1, DemoApp.helper(main).getOrderDao().countOf());
    }

    @Test
    public void tradePointIsNotCarriedToNewOrdersOrContragentsAndCanBeRemoved() throws Exception {
        // Two orders are saved today, the first with PRODUCTS and PRITYTSKOGO and the second with
        // no client picked; the second's object must hold the placeholder text, not the first
        // order's point.
        MainActivity main = DemoApp.start();
        saveOrder(main, null, PRITYTSKOGO);
        saveOrder(main, null, null);
        List<Order> saved = DemoApp.helper(main).getOrderDao().queryForAll();
        assertEquals("4b7c08f7-ccf4-5ac6-a733-00bdc9b1aa7e", saved.get(0).object);
        assertEquals("Не указано", saved.get(1).object);

        // today's orders are listed in the default period
        OrdersActivity orders = DemoApp.open(main, R.id.btnOrders, OrdersActivity.class);
        ListView lv = orders.findViewById(R.id.lvOrders);
        // Rows load asynchronously; the row with PRODUCTS is the first order, since the second has
        // no contragent.
        DemoApp.idleUntil(() -> rowWith(lv, PRODUCTS) >= 0);
        clickRow(lv, rowWith(lv, PRODUCTS));
        IntentForResult request = shadowOf(orders).getNextStartedActivityForResult();
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, request.intent).setup().get();
        idle();
        // Removing the object resets its label to the placeholder.
        click(order, R.id.buttonDeleteObject);
        assertEquals("Выбранный объект", text(order, R.id.chosenObject));
        // a point chosen again is dropped when another contragent is chosen
        pick(order, R.id.buttonChooseObject, R.id.lvObjects, GORKA);
        pick(order, R.id.buttonChooseContragent, R.id.lvContragents, "ОАО «Добрый день»");
        assertEquals("Выбранный объект", text(order, R.id.chosenObject));
        order.findViewById(R.id.buttonCreateOrder).performClick();
        // The order is read back by its id to show it was updated rather than added: it has the
        // new contragent's GUID and the placeholder object.
        Order changed = DemoApp.helper(main).getOrderDao().queryForId(saved.get(0).dbGoodId);
        assertEquals("19d2b1ac-a881-50b2-8c11-331d054e9c4d", changed.contragentGUID);
        assertEquals("Не указано", changed.object);
    }

    /** An order whose contragent and good were removed by a later load opens, totals and saves. */
    @Test
    public void orderOfRemovedContragentAndGoodOpensAndSaves() throws Exception {
        // After saving, the contragent and the bag good are deleted straight from their tables,
        // leaving the order pointing at rows that no longer exist.
        MainActivity main = DemoApp.start();
        saveOrder(main, null, PRITYTSKOGO);
        MyOpenHelper helper = DemoApp.helper(main);
        helper.getContragentDao().delete(helper.getContragentDao().queryForEq("contragent_name", PRODUCTS));
        helper.getGoodDao().delete(helper.getGoodDao().queryForEq("title", "Пакет-майка 30х55 см"));

        // A period from yesterday to today contains the order just saved.
        OrdersActivity orders = ordersOfPeriod(main, daysAgo(1), daysAgo(0));
        ListView lv = orders.findViewById(R.id.lvOrders);
        assertEquals(1, lv.getAdapter().getCount());
        clickRow(lv, 0);
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class,
                shadowOf(orders).getNextStartedActivityForResult().intent).setup().get();
        idle();
        click(order, R.id.buttonFragmentTotal);
        // Totals still come from the stored line, so 10 units give 10.00, while the weight shows
        // 0.00 now that the good row is gone.
        assertEquals("10.00", text(order, R.id.amountOverall));
        assertEquals("0.00", text(order, R.id.overallWeight));
        order.findViewById(R.id.buttonCreateOrder).performClick();
        assertTrue(order.isFinishing());
    }

    // ----- helpers -----

    /** Makes an order from the main screen: trade point of PRODUCTS if given, date if given, one good. */
    private static void saveOrder(MainActivity main, Calendar date, String tradePoint)
            throws InterruptedException {
        // Each call opens a fresh OrderActivity from the main screen. A contragent is only picked
        // together with a trade point, so with a null trade point the order has neither.
        OrderActivity order = DemoApp.open(main, R.id.btnOrder, OrderActivity.class);
        if (tradePoint != null) {
            pick(order, R.id.buttonChooseContragent, R.id.lvContragents, PRODUCTS);
            pick(order, R.id.buttonChooseObject, R.id.lvObjects, tradePoint);
        }
        if (date != null) {
            // The date dialog is the latest dialog shown; its picker is set and then confirmed
            // with btnChangePeriod.
            click(order, R.id.buttonChangeDate);
            Dialog dialog = ShadowDialog.getLatestDialog();
            setDate(dialog, R.id.dpPicker1, date);
            dialog.findViewById(R.id.btnChangePeriod).performClick();
        }
        click(order, R.id.buttonFragmentGood);
        // Every order saved here has one line, 10 of the bag good, reached without opening a
        // folder.
        SingleGoodSaleActivity sale = chooseGood(order, null, "Пакет-майка 30х55 см");
        type(sale, R.id.goodAmountOrder, "10");
        confirm(order, sale, R.id.buttonConfirm);
        order.findViewById(R.id.buttonCreateOrder).performClick();
        assertTrue(order.isFinishing());
    }

    /**
     * Calendar months are zero-based, as DatePicker.updateDate expects, so the fields pass through
     * unchanged.
     */
    private static void setDate(Dialog dialog, int pickerId, Calendar date) {
        ((DatePicker) dialog.findViewById(pickerId)).updateDate(date.get(Calendar.YEAR),
                date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Subtracts whole days from now and keeps the time of day; daysAgo(0) is now.
     */
    private static Calendar daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar;
    }

    /** Opens a picker from the order's client tab, clicks the row with the text, returns its result. */
    private static void pick(OrderActivity order, int buttonId, int listId, String rowText)
            throws InterruptedException {
        // Works for any picker: classOf resolves the activity named in the started intent, and
        // clicking the row must finish it with a result, which is then handed to the order.
        order.findViewById(buttonId).performClick();
        IntentForResult request = shadowOf(order).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(classOf(request.intent), request.intent).setup().get();
        ListView lv = picker.findViewById(listId);
        DemoApp.idleUntil(() -> rowWith(lv, rowText) >= 0);
        clickRow(lv, rowWith(lv, rowText));
        assertTrue(picker.isFinishing());
        shadowOf(order).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // receiveResult runs the order's onActivityResult; idling lets the label updates it posts
        // take effect.
        idle();
    }

    /** From the goods tab: opens the goods chooser, a folder and a good, and returns the sale screen. */
    private static SingleGoodSaleActivity chooseGood(OrderActivity order, String folder, String good)
            throws InterruptedException {
        click(order, R.id.buttonChooseGood);
        return chooseGoodInOpenChooser(order, folder, good);
    }

    /**
     * Shared by chooseGoodInOpenChooser and confirm. The chooser and both pending requests are
     * kept between the two calls, so confirm must follow a chooser call for the same good, and
     * each new chooser call overwrites them.
     */
    private static GoodsActivity chooser;
    private static IntentForResult chooserRequest;
    private static IntentForResult saleRequest;

    private static SingleGoodSaleActivity chooseGoodInOpenChooser(OrderActivity order, String folder,
            String good) throws InterruptedException {
        // The order's next started request is taken as the chooser, so the caller must first make
        // the order start it, either with the chooser button or with confirm-and-add.
        chooserRequest = shadowOf(order).getNextStartedActivityForResult();
        chooser = Robolectric.buildActivity(GoodsActivity.class, chooserRequest.intent).setup().get();
        ListView lv = chooser.findViewById(R.id.lvGoods);
        // A folder row is clicked in the same list, and then the good's row is waited for there.
        if (folder != null) {
            DemoApp.idleUntil(() -> rowWith(lv, folder) >= 0);
            clickRow(lv, rowWith(lv, folder));
        }
        DemoApp.idleUntil(() -> rowWith(lv, good) >= 0);
        clickRow(lv, rowWith(lv, good));
        // The good row starts the sale screen for result from the chooser, not from the order.
        saleRequest = shadowOf(chooser).getNextStartedActivityForResult();
        SingleGoodSaleActivity sale = Robolectric.buildActivity(SingleGoodSaleActivity.class,
                saleRequest.intent).setup().get();
        idle();
        return sale;
    }

    /** Confirms on the sale screen and passes the results back through the chooser to the order. */
    private static void confirm(OrderActivity order, SingleGoodSaleActivity sale, int buttonId) {
        // Results travel back in two hops, sale to chooser and then chooser to order; each screen
        // must be finishing before its result is passed on.
        sale.findViewById(buttonId).performClick();
        assertTrue(sale.isFinishing());
        shadowOf(chooser).receiveResult(saleRequest.intent, shadowOf(sale).getResultCode(),
                shadowOf(sale).getResultIntent());
        assertTrue(chooser.isFinishing());
        shadowOf(order).receiveResult(chooserRequest.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Loads the activity class named in the intent's component; a missing class becomes an
            // AssertionError, so the test fails instead of throwing a checked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the orders list from the main menu and chooses the period in its filter dialog. */
    private static OrdersActivity ordersOfPeriod(MainActivity main, Calendar start, Calendar end)
            throws InterruptedException {
        // The first load is asynchronous; waiting for an adapter makes sure the filter is applied
        // to a loaded screen.
        OrdersActivity orders = DemoApp.open(main, R.id.btnOrders, OrdersActivity.class);
        ListView lv = orders.findViewById(R.id.lvOrders);
        DemoApp.idleUntil(() -> lv.getAdapter() != null);
        shadowOf(orders).clickMenuItem(R.id.itemFilters);
        Dialog filter = ShadowDialog.getLatestDialog();
        setDate(filter, R.id.dpPickerOrders, start);
        setDate(filter, R.id.dpPickerOrdersEnd, end);
        // The list gets a new adapter on each reload, so comparing against the one captured before
        // the click shows when the filtered load has finished.
        ListAdapter before = lv.getAdapter();
        filter.findViewById(R.id.btnChangeFilters).performClick();
        DemoApp.idleUntil(() -> lv.getAdapter() != before);
        return orders;
    }

    /**
     * Returns the first position whose freshly built row view holds the exact text in any
     * TextView. It returns -1 when there is no adapter yet or no match, which keeps idleUntil
     * conditions false while loading.
     */
    private static int rowWith(ListView lv, String text) {
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (texts(adapter.getView(i, null, lv)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects depth-first the texts of a view and its descendants; Button, EditText and CheckBox
     * are TextViews, so their texts count too.
     */
    private static List<String> texts(View view) {
        List<String> all = new ArrayList<>();
        if (view instanceof TextView) {
            all.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }

    private static void clickRow(ListView lv, int position) {
        // Builds the row without a convert view and clicks it with the adapter's item id, as a
        // real tap would pass; idling then runs whatever the click posted.
        View row = lv.getAdapter().getView(position, null, lv);
        lv.performItemClick(row, position, lv.getAdapter().getItemId(position));
        idle();
    }

    private static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    private static void type(Activity activity, int viewId, String value) {
        ((EditText) activity.findViewById(viewId)).setText(value);
        idle();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static void idle() {
        // Runs every task on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
