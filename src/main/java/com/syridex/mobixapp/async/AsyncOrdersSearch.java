/*
 * Loads orders on a background thread, optionally bounded by the filter's start and end dates, and
 * turns each one into a map of display values for the orders list. For every order it runs two
 * more lookups, the contragent name by GUID and the stock title by id, so each order costs two
 * extra queries. The maps reach the activity's fillInLv on the UI thread through onPostExecute. A
 * database error yields an empty list instead.
 */
package com.syridex.mobixapp.async;

import android.content.Context;
import android.os.AsyncTask;

import com.syridex.mobixapp.OrdersActivity;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.Order;
import com.syridex.mobixapp.data.Stock;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AsyncOrdersSearch extends AsyncTask<Integer, Void, List> {

    private final OrdersActivity.FilterOrders filter;
    private MyOpenHelper databaseHelper = null;
    private final Context context;
    private final OrdersActivity activity;

    public AsyncOrdersSearch(Context context, OrdersActivity activity, OrdersActivity.FilterOrders filter) {
	this.context = context;
	this.activity = activity;
	this.filter = filter;
    }

    @Override
    protected List doInBackground(Integer... params) {
	try {
	    List<Order> listOrders;
	    // The two filter flags choose one of four queries. Start only gives date >= start. Both
	    // flags give an inclusive between. End only gives date <= end. Neither loads every order.
	    // For example, onDateStart true and onDateEnd false takes this first branch.
	    if (filter.onDateStart && !filter.onDateEnd) {
		PreparedQuery<Order> query = getHelper().getOrderDao().queryBuilder().where()
			.ge("date", filter.chosenDateStart).prepare();
		listOrders = getHelper().getOrderDao().query(query);
	    } else if (filter.onDateStart) {
		PreparedQuery<Order> query = getHelper().getOrderDao().queryBuilder().where()
			.between("date", filter.chosenDateStart, filter.chosenDateEnd).prepare();
		listOrders = getHelper().getOrderDao().query(query);
	    } else if (filter.onDateEnd) {
		PreparedQuery<Order> query = getHelper().getOrderDao().queryBuilder().where()
			.le("date", filter.chosenDateEnd).prepare();
		listOrders = getHelper().getOrderDao().query(query);
	    } else {
		listOrders = getHelper().getOrderDao().queryForAll();
	    }
	    List<HashMap<String, Serializable>> list = new ArrayList<HashMap<String, Serializable>>();
	    for (Order i : listOrders) {
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();

		// Only the name column is read. A missing contragent stores an empty string, so every map
		// has a "contragent" key.
		PreparedQuery<ContragentDetails> query = getHelper().getContragentDao().queryBuilder()
			.selectColumns("contragent_name").where().eq("contragent_guid", i.contragentGUID).prepare();
		ContragentDetails contragent = getHelper().getContragentDao().queryForFirst(query);
		if (contragent != null) {
		    map.put("contragent", contragent.getName());
		} else {
		    map.put("contragent", "");
		}

		// The stock lookup follows the same pattern: only the title is read, and an unknown
		// stockId maps to an empty string.
		PreparedQuery<Stock> queryStock = getHelper().getStockDao().queryBuilder().selectColumns("title")
			.where().eq("_id", i.stockId).prepare();
		Stock stock = getHelper().getStockDao().queryForFirst(queryStock);
		if (stock != null) {
		    map.put("stock", stock.getTitle());
		} else {
		    map.put("stock", "");
		}
		map.put("id", i.dbGoodId);
		map.put("date", i.getDate());
		map.put("sentToServer", i.isSentToServer());
		list.add(map);
	    }
	    return list;
	} catch (SQLException e) {
	    e.printStackTrace();
	}
	// Reached only after an SQLException, so the UI gets an empty list rather than null.
	return new ArrayList<HashMap<String, Serializable>>();
    }

    @Override
    protected void onPostExecute(List result) {
	activity.fillInLv(result);
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Fetches the ORMLite helper on first use and reuses it for every later query in this task.
     */
    private MyOpenHelper getHelper() {
	if (databaseHelper == null) {
	    databaseHelper = OpenHelperManager.getHelper(context, MyOpenHelper.class);
	}
	return databaseHelper;
    }
}
