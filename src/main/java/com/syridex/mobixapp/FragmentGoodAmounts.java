/*
 * For the good whose id arrives in the "goodID" argument, this builds one row per stored amount: a
 * stock title and the quantity held there. These rows are shown in a ListView through a
 * SimpleAdapter. Each amount's stock guid is looked up in the stock table, and a fixed placeholder
 * label is used when no stock matches. The database helper is fetched lazily and released in
 * onDestroy.
 */
package com.syridex.mobixapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.Amount;
import com.syridex.mobixapp.data.SingleGood;
import com.syridex.mobixapp.data.Stock;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//FragmentGoodAmounts handles the tooltip which shows goods amounts in different warehouses
public class FragmentGoodAmounts extends Fragment{

	/**
	 * Null until getHelper first runs, and reset to null once onDestroy releases it.
	 */
	MyOpenHelper databaseHelper = null;
	
	@Override
	//p - construct view and return it
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_good_amounts, container, false);
		ListView lvAmounts = (ListView)view.findViewById(R.id.lvAmounts);
		// An id of 0 means no good is loaded, and the view is returned with an empty list.
		int id = getArguments().getInt("goodID");
		if (id != 0)
			try {
				SingleGood good = getHelper().getGoodDao().queryForId(id);
				if (good.getAmounts() != null) {
					
					// keys and fields pair by index: "stock" goes to tvFieldStock and "amount" to
					// tvFieldAmount.
					String[] keys = {"stock", "amount"};
					int[] fields = {R.id.tvFieldStock, R.id.tvFieldAmount};
					
					List<HashMap<String, Serializable>> list = new ArrayList<HashMap<String, Serializable>>();
					
					for (Amount amount : good.getAmounts()) {
						HashMap<String, Serializable> map = new HashMap<String, Serializable>();
						map.put("amount", amount.getValue());
						// Runs one stock query per amount, taking the first stock whose "guid"
						// equals the amount's stock guid.
						Stock stock = getHelper().getStockDao().queryForFirst(getHelper().getStockDao().queryBuilder().where().eq("guid", amount.getStock_guid()).prepare());
						if (stock != null)
							map.put("stock", stock.getTitle());
						else
							map.put("stock", "Склад неизвестен");
						list.add(map);
					}
					
					
					SimpleAdapter listViewAdapter = new SimpleAdapter(getActivity().getApplicationContext(), list, R.layout.amount_row, keys, fields);
					
					lvAmounts.setAdapter(listViewAdapter);
				}
				} catch (SQLException e) {
					e.printStackTrace();
				}
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases only a helper that was actually acquired, then clears the field.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

    //p - returns entity with access to database
	MyOpenHelper getHelper() {
		// The helper is released in onDestroy, as in Fragment2 and Fragment3.
		if (databaseHelper == null) {
			// Uses the activity's application context, so it must be called while the fragment is
			// attached.
			databaseHelper =
					OpenHelperManager.getHelper(getActivity().getApplicationContext(), MyOpenHelper.class);
		}
		return databaseHelper;
	}
	
	
	
}
