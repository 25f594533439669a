package com.syridex.mobixapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.Price;
import com.syridex.mobixapp.data.SingleGood;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//this class handles tooltip in product details,
//which shows product prices
public class FragmentGoodPrices extends Fragment {
	
	MyOpenHelper databaseHelper = null;
	
	@Override
	//p - construct view and returned it
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View fragmentView = inflater.inflate(R.layout.fragment_fragment_good_prices, container, false);
				
		ListView lvPrices = (ListView) fragmentView.findViewById(R.id.lvPrices);
		// A missing goodID reads as 0 and leaves the price list empty.
		int id = getArguments().getInt("goodID"); //находим id товара, цены которого отображаются
		if (id != 0)
			try {
				SingleGood good = getHelper().getGoodDao().queryForId(id);  //получим данные товара по его id из базы данных
				// A null good throws a NullPointerException here; an empty price collection gives
				// an empty list.
				if (good.getPrices() != null) {                 //заполняем поля по ценам товара
					// The keys map to fields by index: "type" fills tvField1, "currency" fills
					// tvField2 and "value" fills tvField3.
					String[] keys = {"type", "currency", "value"};
					int[] fields = {R.id.tvField1, R.id.tvField2, R.id.tvField3};
					
					List<HashMap<String, Serializable>> list = new ArrayList<HashMap<String, Serializable>>();
					
					for (Price price : good.getPrices()) {
						HashMap<String, Serializable> map = new HashMap<String, Serializable>();
						map.put("value", price.getValue());
						map.put("currency", price.getCurrency());
						map.put("type", price.getPriceType());
						list.add(map);
					}
					
					
					SimpleAdapter listViewAdapter = new SimpleAdapter(getActivity().getApplicationContext(), list, R.layout.price_row, keys, fields);
					lvPrices.setAdapter(listViewAdapter);
				}
				} catch (SQLException e) {
					e.printStackTrace();
				}
		
		return fragmentView;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

    //p - returns entity with access to database
	MyOpenHelper getHelper() {
		// The helper is acquired once and released in onDestroy.
		if (databaseHelper == null) {
			databaseHelper =
					OpenHelperManager.getHelper(getActivity().getApplicationContext(), MyOpenHelper.class);
		}
		return databaseHelper;
	}
	
	
	
}
