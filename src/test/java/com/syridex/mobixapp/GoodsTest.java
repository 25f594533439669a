/*
 * Tests the goods list, the good card and the stock list, including picking a stock for an order,
 * on demo data. The goods list refills by getting a new adapter after background searches. reload
 * records the current adapter, runs an action and waits for a different one, and column reads one
 * TextView from a freshly built view of each row. DemoApp.start resets the FilterGoods singleton's
 * flags, so a filter set in one test does not carry into the next.
 */
package com.syridex.mobixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.Stock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Goods list, good card and stocks. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

    @Test
    public void goodsListFoldersSortingSearchAndFilters() throws Exception {
        GoodsActivity goods = DemoApp.open(DemoApp.start(), R.id.goods, GoodsActivity.class);
        ListView lv = goods.findViewById(R.id.lvGoods);
        DemoApp.idleUntil(() -> lv.getAdapter() != null);
        // sorted by title at start; the code column shows each good's code
        assertEquals(Arrays.asList("Бакалея", "Бытовая химия", "Напитки", "Пакет-майка 30х55 см",
                "Спички бытовые 10 коробков"), column(lv, R.id.tvField2));
        // The root shows 3 folders and then 2 goods, and each row's code follows its title, not
        // code order.
        assertEquals(Arrays.asList("100", "300", "200", "1014", "1015"), column(lv, R.id.tvField1));

        // Clicking a folder row opens it: Бакалея has 4 rows, and its first row, Крупы, has 3.
        reload(lv, () -> clickRow(lv, 0));
        assertEquals(Arrays.asList("Крупы", "Масло подсолнечное рафинированное 1 л",
                "Мука пшеничная высшего сорта 2 кг", "Сахар-песок 1 кг"), column(lv, R.id.tvField2));
        reload(lv, () -> clickRow(lv, 0));
        assertEquals(Arrays.asList("Крупа гречневая ядрица 900 г", "Рис круглозёрный 900 г",
                "Хлопья овсяные 500 г"), column(lv, R.id.tvField2));
        // Each back press goes up one folder, from 3 rows to 4 and then to the 5 root rows.
        reload(lv, goods::onBackPressed);
        assertEquals(4, lv.getAdapter().getCount());
        reload(lv, goods::onBackPressed);
        assertEquals(5, lv.getAdapter().getCount());

        // a sort header inside a folder lists the root, and back then leaves (checked at the end)
        reload(lv, () -> clickRow(lv, 0));
        reload(lv, () -> goods.findViewById(R.id.amount).performClick());
        // Sorting by amount lists goods first, with 2000.0 before 200.0, and then folders, which
        // show Папка in the amount column.
        assertEquals(Arrays.asList("2000.0", "200.0", "Папка", "Папка", "Папка"), column(lv, R.id.tvField4));
        reload(lv, () -> goods.findViewById(R.id.article).performClick());
        // After sorting by article, rows 3 and 4 are the two goods with their articles.
        assertEquals(Arrays.asList("4811234010149", "4811234010156"),
                column(lv, R.id.tvField3).subList(3, 5));

        reload(lv, () -> goods.findViewById(R.id.textTitle).performClick());
        // Robolectric builds no options menu, so it is made here the way the action bar would
        Menu menu = new PopupMenu(goods, lv).getMenu();
        goods.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.itemSearching).getActionView();
        reload(lv, () -> search.setQuery("Чай", true));
        assertEquals(Arrays.asList("Чай чёрный байховый 100 пакетиков"), column(lv, R.id.tvField2));
        reload(lv, () -> search.setQuery("", false));

        // Filters hide folders: in stock leaves 2 goods, adding with prices leaves 1, and both off
        // bring back all 5 rows.
        assertEquals(Arrays.asList("Пакет-майка 30х55 см", "Спички бытовые 10 коробков"),
                filtered(goods, lv, true, false));
        assertEquals(Arrays.asList("Пакет-майка 30х55 см"), filtered(goods, lv, true, true));
        assertEquals(5, filtered(goods, lv, false, false).size());
        goods.onBackPressed();
        assertTrue(goods.isFinishing());
    }

    @Test
    public void goodCardShowsMainPricesAndAmountsPerStock() throws Exception {
        GoodsActivity goods = DemoApp.open(DemoApp.start(), R.id.goods, GoodsActivity.class);
        ListView lv = goods.findViewById(R.id.lvGoods);
        DemoApp.idleUntil(() -> lv.getAdapter() != null);
        // Row 3 is the first good after the 3 folders.
        clickRow(lv, 3);
        SingleGoodActivity card = DemoApp.next(goods, SingleGoodActivity.class);
        assertEquals("Пакет-майка 30х55 см", text(card, R.id.goodTitle));
        assertEquals("ПР-0501", text(card, R.id.goodArticle));
        // The total amount of 2000.0 is the sum of the per-stock amounts 1500.0 and 500.0 checked
        // below.
        assertEquals("2000.0", text(card, R.id.goodAmount));

        // Switching fragments needs an idle before its list exists.
        card.findViewById(R.id.buttonFragmentPrices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView prices = card.findViewById(R.id.lvPrices);
        assertEquals(Arrays.asList("Оптовая", "Розничная"), column(prices, R.id.tvField1));
        assertEquals(Arrays.asList("0.06", "0.08"), column(prices, R.id.tvField3));

        card.findViewById(R.id.buttonFragmentAmounts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView amounts = card.findViewById(R.id.lvAmounts);
        assertEquals(Arrays.asList("Основной склад (Минск)", "Склад филиала (Гомель)"),
                column(amounts, R.id.tvFieldStock));
        assertEquals(Arrays.asList("1500.0", "500.0"), column(amounts, R.id.tvFieldAmount));
    }

    @Test
    public void stocksListAndStockPickedForAnOrder() throws Exception {
        MainActivity main = DemoApp.start();
        StocksActivity stocks = DemoApp.open(main, R.id.btnStocks, StocksActivity.class);
        ListView lv = stocks.findViewById(R.id.lvStocks);
        DemoApp.idleUntil(() -> lv.getAdapter() != null);
        assertEquals(Arrays.asList("Основной склад (Минск)", "Склад филиала (Гомель)",
                "Склад ответственного хранения (Брест)"), column(lv, R.id.tvField2));

        OrderActivity order = DemoApp.open(main, R.id.btnOrder, OrderActivity.class);
        order.findViewById(R.id.buttonChooseStock).performClick();
        // The order asks for a stock with a result request, which is captured and built by hand as
        // the picker.
        ShadowActivity.IntentForResult request = shadowOf(order).getNextStartedActivityForResult();
        StocksActivity picker = Robolectric.buildActivity(StocksActivity.class, request.intent).setup().get();
        ListView pickList = picker.findViewById(R.id.lvStocks);
        DemoApp.idleUntil(() -> pickList.getAdapter() != null);
        clickRow(pickList, 1);
        assertTrue(picker.isFinishing());
        MyOpenHelper helper = DemoApp.helper(main);
        Stock gomel = helper.getStockDao().queryForEq("title", "Склад филиала (Гомель)").get(0);
        Intent result = shadowOf(picker).getResultIntent();
        // The picker returns the stock's dbGoodId field under RESULT_ATTRIBUTE. The default of 0
        // makes a missing extra fail the check.
        assertEquals(gomel.dbGoodId, result.getIntExtra(StocksActivity.RESULT_ATTRIBUTE, 0));
        // Feeding the result back to the order makes it show the chosen stock's title.
        shadowOf(order).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("Склад филиала (Гомель)", text(order, R.id.chosenStock));
    }

    private List<String> filtered(GoodsActivity goods, ListView lv, boolean inStock, boolean withPrices)
            throws InterruptedException {
        // Both boxes are set on every call, so the previous call's state never carries over.
        shadowOf(goods).clickMenuItem(R.id.itemFilters);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.chbFilterInStock)).setChecked(inStock);
        ((android.widget.CheckBox) dialog.findViewById(R.id.chbFilterWithPrices)).setChecked(withPrices);
        reload(lv, () -> dialog.findViewById(R.id.btnChangeFilters).performClick());
        return column(lv, R.id.tvField2);
    }

    /** Runs the action and waits until the searches it starts have filled the list anew. */
    private static void reload(ListView lv, Runnable action) throws InterruptedException {
        ListAdapter old = lv.getAdapter();
        action.run();
        DemoApp.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter() != old);
        // The fixed pause gives a later search started by the same action time to post before the
        // final idle, so column reads settled rows.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(ListView lv, int position) {
        View row = lv.getAdapter().getView(position, null, lv);
        // Unlike ContragentsTest, the id passed is the adapter's own id for the row.
        lv.performItemClick(row, position, lv.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> column(ListView lv, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }
}
