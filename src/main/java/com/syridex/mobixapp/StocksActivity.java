/*
 * Lists stocks loaded by AsyncStocksSearch, which is started with this activity in onCreate.
 * fillInLv binds a list of maps with keys code, title, comment and id to rows. When the activity
 * is launched with RESULT_ATTRIBUTE true, MyListBinder stores each row's id as a tag on its id
 * field, and a row click returns that id as the result and finishes.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.syridex.mobixapp.async.AsyncStocksSearch;

import java.util.List;

public class StocksActivity extends Activity {

	public static String RESULT_ATTRIBUTE = "onStockResult";
	boolean sendResultOnClick = false;
	
	MyListBinder myListBinder = new MyListBinder();
	OnLvItemClicked onLvClick = new OnLvItemClicked();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stocks);
		
		AsyncStocksSearch search = new AsyncStocksSearch(getApplicationContext(), this);
		search.execute();
		
		// Without the extra, the default false makes the list display only, and rows are not
		// clickable.
		sendResultOnClick = this.getIntent().getBooleanExtra(RESULT_ATTRIBUTE, sendResultOnClick);
		
		ActionBar aBar = getActionBar();
		if( aBar != null){
			aBar.setHomeButtonEnabled(true);
			aBar.setTitle("Склады");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		default:
			;
		}
		// True is returned for every item, handled or not.
		return true;
	}

	

	/**
	 * Each element must be a map holding the four keys, because SimpleAdapter reads values by
	 * those names.
	 */
	public void fillInLv(List list){
		String arrayOfTitles[] = {"code", "title", "comment", "id"};
		int arrayOfIDs[] = {R.id.tvField1, R.id.tvField2, R.id.tvField3, R.id.tvFieldID};
		SimpleAdapter listViewAdapter =
	             new SimpleAdapter(this, list, R.layout.stock_row, arrayOfTitles, arrayOfIDs);
		ListView listView = (ListView) findViewById(R.id.lvStocks);
		listView.setAdapter(listViewAdapter);

		if(sendResultOnClick){
			listViewAdapter.setViewBinder(myListBinder);		
			listView.setOnItemClickListener(onLvClick);
		}
	}
	
	class OnLvItemClicked implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tag exists only when MyListBinder ran, and the id value must be an Integer
			// because the binder casts it.
			int value = (Integer)view.findViewById(R.id.tvFieldID).getTag(R.id.tagID); 
			Log.w("StockActivity", "OnItemClicked " + value);
			
			Intent data = new Intent();
			data.putExtra(RESULT_ATTRIBUTE, value);
			setResult(RESULT_OK, data);
			finish();
		}
		
	}
	
	
	class MyListBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean flagBinded = false; 
			switch(view.getId()){
				case R.id.tvFieldID:
					view.setTag(R.id.tagID, (Integer) data);
					flagBinded = true;
					break;
			}
			return flagBinded;
		}
	}
}
