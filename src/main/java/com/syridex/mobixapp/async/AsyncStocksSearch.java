/*
 * Reads every stock on a background thread and gives the activity one map per stock, for fillInLv
 * to show on the UI thread. No filter is applied, and the params are ignored.
 */
package com.syridex.mobixapp.async;

import android.content.Context;
import android.os.AsyncTask;

import com.syridex.mobixapp.StocksActivity;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.Stock;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AsyncStocksSearch extends AsyncTask<Integer, Void, List> {

    private MyOpenHelper databaseHelper = null;
    private final Context context;
    private final StocksActivity activity;

    public AsyncStocksSearch(Context context, StocksActivity activity) {
	this.context = context;
	this.activity = activity;
    }

    @Override
    protected List doInBackground(Integer... params) {
	try {
	    List<Stock> listStocks = getHelper().getStockDao().queryForAll();
	    List<HashMap<String, Serializable>> list = new ArrayList<HashMap<String, Serializable>>();
	    // Each map holds exactly the keys "code", "title", "comment" and "id". Renaming one
	    // changes what fillInLv receives.
	    for (Stock i : listStocks) {
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();
		map.put("code", i.getCode());
		map.put("title", i.getTitle());
		map.put("comment", i.getComment());
		map.put("id", i.dbGoodId);
		list.add(map);
	    }
	    return list;
	} catch (SQLException e) {
	    e.printStackTrace();
	}
	// After an SQLException the activity receives an empty list, never null.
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
     * Fetches the helper once per task, so all later DAO calls share it.
     */
    private MyOpenHelper getHelper() {
	if (databaseHelper == null) {
	    databaseHelper = OpenHelperManager.getHelper(context, MyOpenHelper.class);
	}
	return databaseHelper;
    }
}
