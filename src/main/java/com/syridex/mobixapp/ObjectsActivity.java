/*
 * Shows one page of search results at a time. The "cont" extra is the query, and
 * AsyncObjectsSearch is run with that query and a row offset that moves by 50. fillInLv binds the
 * row maps into the list view. When started with RESULT_ATTRIBUTE set to true, tapping a row
 * returns that row's integer id under RESULT_ATTRIBUTE with RESULT_OK and closes the screen.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syridex.mobixapp.async.AsyncObjectsSearch;

import java.util.List;

public class ObjectsActivity extends Activity {
	public static String RESULT_ATTRIBUTE = "onObjectResult";
	public static String INF ="inf";
	
	ObjectsActivity activity;
	Context context;
	boolean sendResultOnClick=false;
	
	public TextView elems;
	Button next;
	Button prev;
	private String searchQuery;


	/**
	 * Offset of the first row on the page. The buttons step it by 50, and the search writes back
	 * the offset that it shows.
	 */
	public int currentPositionFrom = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_objects);
		// The search tasks get the application context, while the activity reference lets them
		// call back into this screen.
		context = this.getApplicationContext();
		activity = this;

		searchQuery = getIntent().getStringExtra("cont");
		prev = (Button)findViewById(R.id.prevObjects);
		next = (Button)findViewById(R.id.nextObjects);
		elems = (TextView)findViewById(R.id.elems);

		AsyncObjectsSearch task = new AsyncObjectsSearch(context,activity);
		task.execute(searchQuery,String.valueOf(currentPositionFrom));


		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard checks the new offset, so the first page sends no search. The search
				// writes the offset it shows back to currentPositionFrom.
				if (currentPositionFrom - 50 >=0) {

					AsyncObjectsSearch task = new AsyncObjectsSearch(context,activity);
					// Example: from offset 50 the new offset is 0, which passes, so it requests 0.
					// From offset 30 the new offset is -20, which fails, and nothing is sent.
					task.execute(searchQuery,String.valueOf(currentPositionFrom-50));


				}

			}
		});

		next.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// True for any non-negative offset, so Next always requests the following page; no
				// upper bound is checked here. For example, offset 100 requests 150.
				if (currentPositionFrom >=0) {

					AsyncObjectsSearch task = new AsyncObjectsSearch(context,activity);
					task.execute(searchQuery,String.valueOf(currentPositionFrom+50));


				}
			}
		});

		// Read from the launching intent; false is kept when the extra is missing.
		sendResultOnClick = getIntent().
			getBooleanExtra(ObjectsActivity.RESULT_ATTRIBUTE,
					sendResultOnClick);
		
		ActionBar aBar = getActionBar();
		if(aBar!=null){
			aBar.setHomeButtonEnabled(true);
			aBar.setTitle("Объекты");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;
		}
		// Returns true for every item, not only Home.
		return true;
	}
	
	/**
	 * Each map's "code", "title", "comment" and "id" values go, by position, to tvField1,
	 * tvField2, tvField3 and tvFieldID. Without the binder, tvFieldID shows the id as text.
	 */
	public void fillInLv(List list){
		String keys[] = {"code", "title", "comment", "id"};
		
		SimpleAdapter listViewAdapter = new SimpleAdapter(this, list, R.layout.stock_row, keys, new int[]{R.id.tvField1,R.id.tvField2,R.id.tvField3, R.id.tvFieldID});
		ListView lv0 = (ListView) findViewById(R.id.lvObjects);
		lv0.setAdapter(listViewAdapter);
		
		if(sendResultOnClick){
			listViewAdapter.setViewBinder(myListBinder);
			lv0.setOnItemClickListener(onLvClick);
		}
	}
	/**
	 * Created with the activity, so fillInLv can attach them whenever results arrive.
	 */
	MyListBinder myListBinder = new MyListBinder();
	OnLvItemClicked onLvClick = new OnLvItemClicked();
	
	class OnLvItemClicked implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long rowId) {

			// Reads the tag that MyListBinder stored. Both are attached only when
			// sendResultOnClick is true, so the tag is set for every clickable row.
			int id = (Integer) v.findViewById(R.id.tvFieldID).getTag(R.id.tagID);
			Log.w("ObjectsActivity", "OnItemClicked "+id);
			Intent output = new Intent();
			output.putExtra(RESULT_ATTRIBUTE, id);
			setResult(RESULT_OK,output);
			finish();
		}
	}
	
	class MyListBinder implements SimpleAdapter.ViewBinder{
		@Override
		public boolean setViewValue(View view, Object obj, String textRepresentation) {
			switch(view.getId()){
			case R.id.tvFieldID:
				int tagID=0;
				if(obj!=null){
					tagID=(Integer)obj;
				}
				view.setTag(R.id.tagID, Integer.valueOf(tagID));
				return true;
			
			default:
				return false;
			}
			
		}
	}
}
