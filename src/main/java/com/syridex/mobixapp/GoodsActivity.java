/*
 * Shows the goods catalogue from the local database as a list that the user browses by folders,
 * sorts by clicking column headers, narrows with text search and two filter flags, and opens one
 * item from. Each change of folder, sort, search text or filters goes through launchSearch, which
 * hands the current searchString, sortType and target folder to an AsyncGoodsSearch along with
 * this activity. fillInLv(List) binds a list of row maps to the ListView and picks the click
 * handler for the mode. In browse mode a click on an item opens its card. In result mode, chosen
 * by an intent extra, it opens a sale screen for a result, and that result is passed back to this
 * activity's own caller.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syridex.mobixapp.async.AsyncGoodsSearch;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.SingleGood;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Активность со списком товаров
 */
public class GoodsActivity extends Activity {

    /**
     * Sort modes kept in sortType. The three header click handlers switch between them, and
     * clicking the active header again returns it to SORT_DISABLED.
     */
    static public int SORT_DISABLED = 0;

    static public int SORT_BY_ARTICLE = 1;

    static public int SORT_BY_TITLE = 2;

    static public int SORT_BY_AMOUNT = 3;
    /**
     * Ключ для того, что бы в onActivityResult понять какая активность отработала
     */
    final public static int RESULT_GOOD_ORDERED = 3;

    final public static int RESULT_GOOD_AND_ADD = 4;

    /**
     * Поле, хранящее в себе какой из тэгов выбран
     */
    int sortType = SORT_DISABLED;
    /**
     * Кусок строки, через которую будет идти поиск товаров.
     */
    String searchString = "";
    /**
     * Ключ флага, что при клике нужно вернуть результат
     */
    public static String RESULT_ATTRIBUTE = "onGoodResult";
    /**
     * Ключ идентификатора склада
     */
    public static String STOCK_ATTRIBUTE = "stock_id";
    /**
     * Флаг, что возвращает или нет результат.
     */
    boolean sendResultOnClick = false;
    /**
     * Переменная, обозначающая по каким папкам мы продвинулись
     * Должна заполняться по мере того как продвигаемся выше, пока не будет достигнут корневой каталог
     */
    String folder = "";

    /**
     * Obtained lazily by getHelper and released in onDestroy. While it is null, no helper
     * reference is held.
     */
    MyOpenHelper databaseHelper = null;
    /**
     * Кложить данные в элемент List View
     */
    MyListBinder myListBinder = new MyListBinder();
    /**
     * Лисенер, ответаственнывй за получение позиции в Листе Ви
     */
    OnLvContragentsListener onLvClick = new OnLvContragentsListener();
    /**
     * Лисенер Лист Ви по получению результата
     */
    OnLvGoodListener onLvClick2 = new OnLvGoodListener();
    /**
     * Лисенер Строкового поиска
     */
    MyQueryListener queryListener = new MyQueryListener();

    /**
     * Реакция при нажатии кнопки назад на телефоне:
     * подъём на одну папку вверх, а из корня - выход
     */
    @Override
    public void onBackPressed() {
        // folder holds the opened path as titles each followed by "/", so an empty string means
        // the root, and back then leaves the activity as usual.
        if (folder.equals("")) {
            super.onBackPressed();
        } else {
            // Drops the trailing slash and keeps every segment but the last. For example
            // "Food/Milk/" gives tmp "Food/Milk", whose segments are "Food" and "Milk", so res is
            // "Food/". For "Food/" the only segment is dropped, res is "", and launchSearch("")
            // lists the root.
            String tmp = folder.substring(0, folder.length() - 1);
            tmp.split("/");
            String res = "";
            for (int i = 0; i < tmp.split("/").length; i++) {
                if (i != tmp.split("/").length - 1) {
                    res += tmp.split("/")[i] + "/";
                }
            }
            folder = res;
            launchSearch(res);
        }

    }

    /**
     * Returns the activity itself, for use inside inner listener classes, where this refers to the
     * listener.
     */
    GoodsActivity getThis() {
        return this;
    }

    /**
     * Инициализация Меню
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.good_menu, menu);
        MenuItem mi = menu.findItem(R.id.itemSearching);
        // The cast assumes the itemSearching menu entry has a SearchView as its action view.
        // Otherwise this throws, and search text never reaches queryListener.
        SearchView sv = (SearchView) mi.getActionView();
        sv.setOnQueryTextListener(queryListener);

        return true;
    }

    /**
     * Gives the database helper back.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only when a helper was actually acquired, so each getHelper acquisition is
        // matched by one release. Resetting to null lets a later getHelper acquire a fresh
        // reference.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("GoodsActivity", "onCreate");

        this.setContentView(R.layout.activity_goods);
        ActionBar aBar = this.getActionBar();
        if (aBar != null) {
            aBar.setHomeButtonEnabled(true);
            aBar.setTitle("Товары");
        }

        this.findViewById(R.id.textTitle).setOnClickListener(new OnTitleClick());
        // Clicking the title header programmatically runs OnTitleClick while sortType is still
        // SORT_DISABLED. The default sort therefore becomes by title, the header turns red, and a
        // search already starts here, before sendResultOnClick is read below.
        this.findViewById(R.id.textTitle).callOnClick();
        this.findViewById(R.id.article).setOnClickListener(new OnArticleClick());
        this.findViewById(R.id.amount).setOnClickListener(new OnAmountClick());

        // Without the extra, the field keeps its default of false, which is browse mode.
        sendResultOnClick = getIntent().getBooleanExtra(RESULT_ATTRIBUTE, sendResultOnClick);
                launchSearch("");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w("GoodsActivity", "onStart");
    }

    /**
     * Переопределение результата выполнения метода из другой активности, которая запускалась из здесь
     * @param requestCode - уникальный идентификатор, по которому опеределяется запущеный процесс
     * @param resultCode - результат, полученный при выполнравании
     * @param data -Данные, которые насопал туда процесс, которые нужно обработать далее
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 8 from a child is passed on to this activity's caller with the same data,
        // and the activity closes, whatever the request code was.
        if (resultCode == 8) {
            Log.w("GoodsActivity", "received result of Good Sale and add more");
            setResult(8, data);
            finish();
        } else {
            // Here only the request code is checked. Any other result code from a
            // RESULT_GOOD_ORDERED request, cancel included, is reported to the caller as RESULT_OK
            // before finishing.
            switch (requestCode) {
                case RESULT_GOOD_ORDERED:
                    Log.w("GoodsActivity", "received result of Good Sale");
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    /**
     * Single shared instance holding the filter flags. It lives as long as the process, so the
     * choices survive recreation of this activity and are shown again each time the dialog opens.
     */
    public enum FilterGoods {
        INSTANCE;
        public boolean inStock = false;
        public boolean withPrices = false;
    }

    /**
     * Обработка выбора пункта меню
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.itemFilters:
                startChooseFiltersDialog();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The dialog is shown first, and its check boxes are then filled from FilterGoods. Cancel only
     * dismisses, leaving the flags untouched. The apply button writes both flags together and
     * reloads from the root.
     */
    private void startChooseFiltersDialog() {
        View filtersDialogView = getLayoutInflater().inflate(R.layout.dialog_goods_filters, null);

        final Dialog filtersDialog = new Dialog(this);
        filtersDialog.setTitle(R.string.title_filters);
        filtersDialog.setContentView(filtersDialogView);
        filtersDialog.setCancelable(true);
        filtersDialog.show();
        final CheckBox checkBoxPrices = (CheckBox) filtersDialogView.findViewById(R.id.chbFilterWithPrices);
        final CheckBox checkBoxInStock = (CheckBox) filtersDialogView.findViewById(R.id.chbFilterInStock);

        checkBoxInStock.setChecked(FilterGoods.INSTANCE.inStock);
        checkBoxPrices.setChecked(FilterGoods.INSTANCE.withPrices);

        final Button btnCancelFilters = (Button) filtersDialogView.findViewById(R.id.btnCancelFilters);
        btnCancelFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtersDialog.dismiss();
            }
        });

        Button btnChangeFilters = (Button) filtersDialogView.findViewById(R.id.btnChangeFilters);
        btnChangeFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterGoods.INSTANCE.inStock = checkBoxInStock.isChecked();
                FilterGoods.INSTANCE.withPrices = checkBoxPrices.isChecked();
                filtersDialog.dismiss();
                // After the filters change, the search restarts from the root directory.
                launchSearch("");
            }
        });
    }

    /**
     * Заполнение листа View списком товаров
     */
    public void fillInLv(List l) {
        // Each map in l must carry these keys. The "id" value must be an Integer, because
        // MyListBinder casts it when storing the tag that the click listeners read.
        String[] keys = {"code", "title", "article", "amount", "id"};
        int[] fields = {R.id.tvField1, R.id.tvField2, R.id.tvField3, R.id.tvField4, R.id.tvFieldID};
        SimpleAdapter listViewAdapter = new SimpleAdapter(this, l, R.layout.goods_row, keys, fields);

        listViewAdapter.setViewBinder(myListBinder);

        ListView lv0 = (ListView) findViewById(R.id.lvGoods);
        lv0.setAdapter(listViewAdapter);
        // The click listener is chosen from sendResultOnClick at the moment the list is filled.
        // This is what separates opening a card from starting a sale.
        if (!sendResultOnClick) {
            lv0.setOnItemClickListener(onLvClick);
        } else {
            lv0.setOnItemClickListener(onLvClick2);
        }
    }

    private void fillInLv() {
        try {
            // Loads every good synchronously on the calling thread, with no folder, search, sort
            // or filter applied. It always uses the browse-mode click listener.
            String[] keys = {"code", "title", "article", "amount", "id", "isGroup"};
            int[] fields = {R.id.tvField1, R.id.tvField2, R.id.tvField3, R.id.tvField4, R.id.tvFieldID,
                    R.id.llOut};
            List<SingleGood> listGoods = getHelper().getGoodDao()

                    .queryForAll();

            List<HashMap<String, Serializable>> list = new ArrayList<HashMap<String, Serializable>>();
            for (SingleGood i : listGoods) {
                HashMap<String, Serializable> map = new HashMap<String, Serializable>();
                map.put(keys[0], i.getCode());
                map.put(keys[1], i.getTitle());
                map.put(keys[2], i.getBarcode());
                // Group rows show the word for folder in the amount column instead of a quantity.
                if (i.isGroup()) {
                    map.put(keys[3], "Папка");
                } else {
                    map.put(keys[3], i.getAmount());
                }
                // This becomes the tvFieldID tag, from which a click later reads the database id.
                map.put(keys[4], i.dbGoodId);
                list.add(map);
            }
            SimpleAdapter listViewAdapter = new SimpleAdapter(this, list, R.layout.goods_row, keys, fields);
            listViewAdapter.setViewBinder(myListBinder);


            ListView lv0 = (ListView) findViewById(R.id.lvGoods);
            lv0.setAdapter(listViewAdapter);
            lv0.setOnItemClickListener(onLvClick);
        } catch (SQLException e) {
            // On a query failure the trace is printed and the list is left as it was.
            e.printStackTrace();
        }
    }

    class OnAmountClick implements View.OnClickListener {
        /**
         * Сортировка по количеству
         */
        @Override
        public void onClick(View view) {
            // Clicking the active header clears sorting and turns it black. Clicking another
            // header makes it the only red one. Either way the search restarts at the root, which
            // also clears the folder path.
            if (sortType == SORT_BY_AMOUNT) {
                ((TextView) view).setTextColor(Color.BLACK);
                sortType = SORT_DISABLED;
            } else {
                ((TextView) view).setTextColor(Color.RED);
                ((TextView) findViewById(R.id.article)).setTextColor(Color.BLACK);
                ((TextView) findViewById(R.id.textTitle)).setTextColor(Color.BLACK);
                sortType = SORT_BY_AMOUNT;
            }
            launchSearch("");
        }
    }

    class OnArticleClick implements View.OnClickListener {
        /**
         * Сортировка по артикулу
         */
        @Override
        public void onClick(View view) {
            if (sortType == SORT_BY_ARTICLE) {
                ((TextView) view).setTextColor(Color.BLACK);
                sortType = SORT_DISABLED;
            } else {
                ((TextView) view).setTextColor(Color.RED);
                ((TextView) findViewById(R.id.textTitle)).setTextColor(Color.BLACK);
                ((TextView) findViewById(R.id.amount)).setTextColor(Color.BLACK);
                sortType = SORT_BY_ARTICLE;
            }
            launchSearch("");
        }
    }

    class OnTitleClick implements View.OnClickListener {
        /**
         * Сортировка по наименованию
         */
        @Override
        public void onClick(View view) {
            if (sortType == SORT_BY_TITLE) {
                ((TextView) view).setTextColor(Color.BLACK);
                sortType = SORT_DISABLED;
            }
            else {
                ((TextView) view).setTextColor(Color.RED);
                ((TextView) findViewById(R.id.article)).setTextColor(Color.BLACK);
                ((TextView) findViewById(R.id.amount)).setTextColor(Color.BLACK);
                sortType = SORT_BY_TITLE;
            }
            launchSearch("");
        }
    }

    class MyQueryListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String s) {
            // The submitted text is stored and a search from the root is started. Returning false
            // leaves the SearchView's default submit handling in place.
            searchString = s;
            launchSearch("");
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // после очистки строки поиска показываем весь список
            if (s.equals("")) {
                Log.w("Goods", "empty String");
                searchString = s;
                launchSearch("");
            }
            return false;
        }
    }

    MyOpenHelper getHelper() {
        // OpenHelperManager counts each getHelper call, so this activity acquires at most one
        // reference until onDestroy releases it.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, MyOpenHelper.class);
        }

        return databaseHelper;
    }

    /**
     * Открытие единственного товара
     */
    public void startGoodCardActivity(int id) {
        // The card is opened with only the good id and no request code, so it returns nothing
        // here.
        Intent i = new Intent(this, SingleGoodActivity.class);
        i.putExtra("goodID", id);
        startActivity(i);
    }

    /**
     * Инициализация отображения информации по тому или иному товару
     */
    class OnLvContragentsListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                // The id comes from the tag that MyListBinder stored on tvFieldID and is unboxed
                // from Integer. For a group, its title is appended to the folder path and used as
                // the folder to list.
                int goodID = (int) v.findViewById(R.id.tvFieldID).getTag(R.id.tagID);
                SingleGood good = getHelper().getGoodDao().queryForId(goodID);
                if (good.isGroup()) {
                    folder += good.getTitle() + "/";
                    launchSearch(good.getTitle());
                } else {
                    startGoodCardActivity(goodID);
                }
                Log.w("GoodActivity", "OnItemClicked " + goodID);
            } catch (SQLException e) {
            }
        }
    }

    class OnLvGoodListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                int goodID = (int) v.findViewById(R.id.tvFieldID).getTag(R.id.tagID);

                SingleGood good = getHelper().getGoodDao().queryForId(goodID);
                if (good.isGroup()) {
                    folder += good.getTitle() + "/";
                    launchSearch(good.getTitle());
                } else {
                    // The sale screen gets the good id and the stock id from this activity's own
                    // intent, or -1 when that extra is absent. The contragent guid is passed
                    // through unchanged. Its result returns under RESULT_GOOD_ORDERED and is
                    // handled in onActivityResult.
                    Intent i = new Intent(getApplicationContext(), SingleGoodSaleActivity.class);
                    i.putExtra("goodID", goodID);
                    i.putExtra("stockID", getIntent().getIntExtra(STOCK_ATTRIBUTE, -1));
                    i.putExtra("contragent_guid", getIntent().getStringExtra("contragent_guid"));
                    startActivityForResult(i, RESULT_GOOD_ORDERED);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    class MyListBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            boolean res = false;
            // Only the hidden id view is bound here. Its value is stored as a tag, and returning
            // true stops SimpleAdapter from setting it as text. For every other view, false lets
            // the adapter bind the value in its default way.
            switch (view.getId()) {
                case R.id.tvFieldID:
                    // The data must be an Integer, or this cast throws while the row is being
                    // drawn.
                    view.setTag(R.id.tagID, ((Integer) data).intValue());
                    res = true;
                    break;
                default:
                    break;
            }
            return res;
        }
    }

    /**
     * Запуск ассинхронной задачи по поиску в зависимости от режима сортировки
     * от режима поиска по строке
     */
    private void launchSearch(String dir) {
        // The current search text and sort mode are captured when this is called. Later changes
        // need a new launch to take effect. Listing the root clears the folder path, so back leaves.
        if (dir.equals("")) {
            folder = "";
        }
        // A new task object is created on every call, and earlier ones are not cancelled here.
        AsyncGoodsSearch search = new AsyncGoodsSearch(getApplicationContext(), this, searchString, sortType, dir);
        search.execute();
    }
}
