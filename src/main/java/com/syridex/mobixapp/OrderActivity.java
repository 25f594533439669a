/*
 * Runs an Android order editor with three tabs: client, goods and total fragments take turns in
 * one container, and the activity saves the result through an ORMLite helper. onCreate reads
 * intent extras to decide between editing a stored order and starting a new one. For a stored
 * order it also reads the order's id, stock, object, goods list and a sent flag that disables the
 * save buttons. The save button calls createOrder, which resolves the trade point GUID, builds or
 * reloads the Order, rewrites its SoldGood rows, sends a broadcast and closes the screen. The
 * goods list is read by createOrder and updatePrice, and the database helper is obtained lazily
 * and released in onDestroy.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.Order;
import com.syridex.mobixapp.data.SoldGood;
import com.syridex.mobixapp.data.Stock;
import com.syridex.mobixapp.data.TradePoint;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OrderActivity extends Activity {

    /**
     * Intent extra keys: callers put values under these names and onCreate reads them back with
     * matching defaults.
     */
    static final public String EXTRA = "orderType";//true for ExistingOrder, false for new
    static final public String ID_ORDER = "idOrder";
    static final public String GUID_CONTRAFENT = "GUIDContragent";
    static final public String GUID_OBJECT = "GUIDObject";
    static final public String ID_STOCK = "idStock";
    static final public String IS_SENT_TO_SERVER = "is_blocked";
    static final public String ID_OBJECT = "idObject";
    static final public String IDSPRICES = "idsPrices";

    /**
     * createOrder reads the order's stock, contragent, object ids, comment and date pickers from
     * this fragment. The same three fragment instances are reused on every tab switch.
     */
    FragmentOrderClient fragmentClient;
    final FragmentOrderGood fragmentGood = new FragmentOrderGood();
    Fragment fragmentTotal;

    ArrayList<SoldGood> goods;

    boolean existingOrder;
    String guidContragent;
    String guidObject;
    int idStock ;
    int idOrder;
    int idObject;
    /**
     * When true, both save buttons are disabled and leaving the screen needs no confirmation.
     */
    boolean isBlocked;
    MyOpenHelper databaseHelper=null;

    /**
     * The defaults equal the fallbacks used in onCreate, so a launch without extras starts a new
     * order with stock, order and object ids of -1.
     */
    public OrderActivity() {
        fragmentClient = new FragmentOrderClient();
        fragmentTotal = new FragmentOrderTotal();
        goods = new ArrayList<>();
        existingOrder = false;
        guidContragent = "00000000-00000000-00000000-00000000-00000000";
        guidObject = "00000000-00000000-00000000-00000000-00000000";
        idStock = -1;
        idOrder = -1;
        idObject = -1;
        isBlocked = false;
        databaseHelper = null;
    }

    @Override
    public void onBackPressed() {
        // A confirmation dialog appears only for an editable order whose client or goods fragment
        // reports edits. Choosing "no" just closes the dialog and stays on the screen.
        if(!isBlocked && (fragmentClient.flagEdited || fragmentGood.flagEdited)) {
            new AlertDialog.Builder(this)
                    .setTitle("Выйти из заказа")
                    .setMessage("Вы уверены, что хотите выйти? Несохраненные изменения могут быть утеряны.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OrderActivity.this.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else{
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.w("OrderActivity", "setContentView");
        // This runs when the system delivers the configuration change to the activity instead of
        // recreating it, so the new layout must be inflated and wired up again here.
        setContentView(R.layout.activity_order);
        // The fragment must be re-attached before onPostCreate and findActivatedButton look up
        // views and the current fragment in the new layout.
        startLastFragment();
        Log.w("OrderActivity", "before postCreate");
        // Calling onPostCreate again rebinds the save button listener on the freshly inflated
        // views and redraws the order sum.
        onPostCreate(null);
        findActivatedButton();
        Log.w("OrderActivity", "rotate");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Only an existing order brings ids, goods and the sent flag. A new order takes just
            // the two GUIDs, and its other fields keep their constructor defaults.
            existingOrder = extras.getBoolean(EXTRA, false);
            if(existingOrder) { //если заказ старый

                guidContragent = extras.getString(GUID_CONTRAFENT, "00000000-00000000-00000000-00000000-00000000" );
                guidObject = extras.getString(GUID_OBJECT, "00000000-00000000-00000000-00000000-00000000");
                idStock = extras.getInt(ID_STOCK, -1);
                idOrder = extras.getInt(ID_ORDER, -1);
                idObject = extras.getInt(ID_OBJECT, -1);
                // The goods list arrives as a serialized extra and replaces the empty list made in
                // the constructor.
                goods = (ArrayList<SoldGood>)extras.get(IDSPRICES);
                isBlocked = extras.getBoolean(IS_SENT_TO_SERVER, false);
            }
            else{
                guidContragent = extras.getString(GUID_CONTRAFENT, "00000000-00000000-00000000-00000000-00000000");
                guidObject = extras.getString(GUID_OBJECT, "00000000-00000000-00000000-00000000-00000000");
            }
        }

        startClientFragment();
        onClick(findViewById(R.id.buttonFragmentClient)); //Что бы активировать кнопку основного просмотра
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This is called with null from onConfigurationChanged as well as by the framework, so
        // every step here must be safe to repeat.
        ActionBar aBar = getActionBar();
        // подписываем в ActionBar текущий статус
        if (aBar != null) {
            aBar.setHomeButtonEnabled(true);
            SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            aBar.setTitle(mainPrefs.getString("orders", "Заказы"));
        }
        final Button createOrder = (Button)findViewById(R.id.buttonCreateOrder);
        Button createSendOrder = (Button) findViewById(R.id.buttonCreateSendOrder);
        // An order already sent to the server stays read-only: neither create button can be
        // pressed.
        if(isBlocked) {
            createSendOrder.setEnabled(false);
            createOrder.setEnabled(false);
        }
        createOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen closes only when the save succeeded. A false result leaves the user
                // on the form with the dialog or toast already shown.
                if (createOrder()) finish();
            }
        });

        updatePrice();
    }

    /**
     * Saves the order and returns whether it succeeded. It works in two database phases: first it
     * resolves the object GUID, then it writes the order and its goods, and each phase returns
     * false on SQLException.
     */
    boolean createOrder(){
        Log.w("order", "is created");
        // An empty goods list stops the save before any database access.
        if(goods.size() == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(OrderActivity.this).create();
            alertDialog.setTitle("Предупреждение");
            alertDialog.setMessage("Пожалуйста, выберите товар для заказа.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }
        // создаем заказ
        String objectGuid = null;
        try {


        // The trade point is looked up by row id first; if none matches, a non-zero,
        // non-negative-one object code is tried, otherwise the object is the "Не указано" marker.
        TradePoint tp = getHelper().getTradingPointDao().queryBuilder().where().eq("_id", fragmentClient.shownObjectId).queryForFirst();
        if (tp != null){
            objectGuid  = tp.getGuid();
        }
        else {
            if (fragmentClient.idObject != -1 && fragmentClient.idObject != 0) {
               TradePoint trap =  getHelper().getTradingPointDao().queryBuilder().where().eq("tradepoint_code", fragmentClient.idObject).queryForFirst();
                // A code that matches no row leaves the order without an object.
                objectGuid = trap != null ? trap.getGuid() : "Не указано";

            }
            else objectGuid = "Не указано";
        }

        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Возникла ошибка записи заказа", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The new Order is built from the client fragment's values, not from the fields read in
        // onCreate.
        Order order = new Order(fragmentClient.idStock, fragmentClient.contragentGUID, goods,
                objectGuid, fragmentClient.getDomFromPicker(), fragmentClient.getMonthFromPicker(), fragmentClient.getYearFromPicker());

        order.setComment(fragmentClient.commentText);
        try {
            // queryForId returns null for an unknown stock id; in that case the stock GUID is
            // simply left unset.
            Stock stock = getHelper().getStockDao().queryForId(fragmentClient.idStock);



            // The trade point is looked up again by the resolved GUID so its name can be appended
            // to the comment with no separator. For example, comment "urgent" and name "Shop 1"
            // give "urgentShop 1".
            PreparedQuery<TradePoint> prepQuery = getHelper().getTradingPointDao()
                    .queryBuilder().where().eq("tradepoint_guid", order.object).prepare();
            TradePoint tp = getHelper().getTradingPointDao()
                    .queryForFirst(prepQuery);
            if (tp != null && order.object != "Не указано"){
                order.setComment(fragmentClient.commentText + tp.getName());

            }
            else order.setComment(fragmentClient.commentText);

            if(stock != null) order.setStockGUID(stock.getStockGUID());
            if (existingOrder){
                // For an existing order the Order built above is replaced by the stored row, so
                // its fields and stock GUID are rewritten below from the client fragment; the
                // object-name suffix of the comment is not carried over.
                order = getHelper().getOrderDao().queryForId(idOrder);

                // The order's old goods rows are deleted first, so that after the re-create loop
                // the stored rows match the current list instead of piling up copies on each save.
                DeleteBuilder<SoldGood, Integer> query = getHelper().getSoldGoodDao().deleteBuilder();
                query.where().eq("parent", order);
                query.delete(); //deleting all good of order
                order.setSoldGood(goods);
                order.setComment(fragmentClient.commentText);
                order.stockId = fragmentClient.idStock;
                if(stock != null) order.setStockGUID(stock.getStockGUID());
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                // The month picker value is increased by one before parsing against dd.MM.yyyy, so
                // a picker month of 2 becomes month 3.
                order.setDate(sdf.parse(fragmentClient.getDomFromPicker() + "." + (fragmentClient.getMonthFromPicker()+1) + "." + fragmentClient.getYearFromPicker()));
                order.objectId = fragmentClient.idObject;
                order.contragentGUID = fragmentClient.contragentGUID;
                order.object = objectGuid;
                getHelper().getOrderDao().update(order);
                for (SoldGood soldGood : order.getSoldGood()) {
                    // The parent is set before each create so that every SoldGood row is linked to
                    // this order.
                    soldGood.setParent(order);
                    getHelper().getSoldGoodDao().create(soldGood);
                }
            }
            else {
                // After the order row is created, idOrder is copied from order.dbGoodId inside the
                // loop. The goods list is non-empty here, so that copy always runs.
                getHelper().getOrderDao().create(order);
                for (SoldGood soldGood : order.getSoldGood()) {
                    soldGood.setParent(order);
                    getHelper().getSoldGoodDao().create(soldGood);
                    idOrder = order.dbGoodId;
                }
            }
            SimpleDateFormat sdfTimeCreated = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            // The creation time is set only on the in-memory order after the database writes. This
            // method does not store it; it goes along to sendMessage.
            order.setDateCreated(sdfTimeCreated.format(new Date()));
            Log.w("SQL", "success");
            // The broadcast and RESULT_OK happen only after every database write succeeded.
            sendMessage(order);
            setResult(RESULT_OK);
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Возникла ошибка записи заказа", Toast.LENGTH_SHORT).show();
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        // False after an empty goods list or a database or parse error keeps the screen open.
        return true;
    }

    /**
     * Sends a broadcast with no action, carrying the contragent's name as loc_extra and the fixed
     * type loc_type_order. The name stays empty when the GUID equals the default, when no
     * contragent matches, or when the query fails.
     */
    void sendMessage(Order order){
        Log.w("REQUEST ROUTE_GPS", "sending broadcast");

        Intent intent = new Intent();
        String comment = "";
        if(!order.contragentGUID.equals("00000000-00000000-00000000-00000000-00000000")) {
            ContragentDetails contragent = null;
            try {
                contragent = getHelper().getContragentDao().queryForFirst(
                        getHelper().getContragentDao().queryBuilder().where().eq("contragent_guid", order.contragentGUID).prepare());
                // queryForFirst returns null when no contragent matches; the comment stays empty.
                if (contragent != null) comment = contragent.getName();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra("loc_extra", comment);
        intent.putExtra("loc_type", "loc_type_order");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Writes nothing to outState and does not call the superclass.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed so that the same edit confirmation applies.
        // Every item is reported as handled.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Handles the tab and send buttons by view id, and onCreate also calls it directly. Each tab
     * case clears all three buttons before activating the clicked one, so only one tab appears
     * active.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFragmentClient:
                deactivateButtons();
                v.setActivated(true);
                startClientFragment();
                break;
            case R.id.buttonFragmentGood:
                deactivateButtons();
                v.setActivated(true);
                startGoodFragment();
                break;
            case R.id.buttonFragmentTotal:
                deactivateButtons();
                v.setActivated(true);
                startTotalFragment();
                break;
            case R.id.buttonCreateSendOrder:
                // This button only shows a notice; no order is saved or sent.
                Toast.makeText(getApplicationContext(), "Функция недоступна в демо-версии", Toast.LENGTH_LONG).show();
                break;
        }
    }

    public void deactivateButtons(){
        findViewById(R.id.buttonFragmentClient).setActivated(false);
        findViewById(R.id.buttonFragmentGood).setActivated(false);
        findViewById(R.id.buttonFragmentTotal).setActivated(false);
    }

    /**
     * After a configuration change, this restores the active tab by matching the fragment now in
     * the container against the ids of the three fragment instances.
     */
    public void findActivatedButton(){
        Fragment savedFragment = getFragmentManager().findFragmentById(R.id.mainOrderFragment);
        if(savedFragment.getId() == fragmentClient.getId())
            findViewById(R.id.buttonFragmentClient).setActivated(true);
        if(savedFragment.getId() == fragmentGood.getId())
            findViewById(R.id.buttonFragmentGood).setActivated(true);
        if(savedFragment.getId() == fragmentTotal.getId())
            findViewById(R.id.buttonFragmentTotal).setActivated(true);
    }

    /**
     * Detaches and then re-attaches the fragment currently in the container, running each
     * transaction at once. This makes the fragment rebuild its view inside the newly inflated
     * layout.
     */
    private void startLastFragment(){

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        Fragment savedFragment = getFragmentManager().findFragmentById(R.id.mainOrderFragment);
        trans.detach(savedFragment);
        trans.commit();
        getFragmentManager().executePendingTransactions();
        trans = getFragmentManager().beginTransaction();
        trans.attach(savedFragment);
        trans.commit();
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Each tab swap replaces whatever is in the container, so only one of the three fragments is
     * shown at a time.
     */
    private void startGoodFragment(){
        FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.replace(R.id.mainOrderFragment, fragmentGood);
        trans.commit();
    }

    private void startTotalFragment(){
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.mainOrderFragment, fragmentTotal);
        trans.commit();
    }

    private void startClientFragment(){
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.mainOrderFragment, fragmentClient);
        trans.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is released only if getHelper obtained it, which keeps each acquire matched
        // by one release.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    MyOpenHelper getHelper() {
        // The helper is fetched on first use and then cached, and onDestroy releases it.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getApplicationContext(), MyOpenHelper.class);
        }
        return databaseHelper;
    }

    public void setOverallOrderSum(double overallPrice){
        TextView priceView = (TextView)findViewById(R.id.textSumOfOrder);
        // The sum is formatted with two decimals in the device locale, so 7.5 is shown as "7.50
        // BYN" or "7,50 BYN".
        priceView.setText(String.format(Locale.getDefault(), "%.2f", overallPrice) + " BYN");
    }

    /**
     * Sums price times amount over the goods and skips zero prices. For example, goods priced 2.50
     * ×3 and 0 ×4 give 7.50.
     */
    public void updatePrice(){
        double sum = 0;
        for (SoldGood soldGood : goods){
            if(soldGood.getPrice() != 0){
                sum += soldGood.getPrice() * soldGood.amount;
            }
        }

        setOverallOrderSum(sum);
    }
}
