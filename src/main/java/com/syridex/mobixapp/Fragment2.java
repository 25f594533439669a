/*
 * Finds the client record whose "contragent_guid" column equals the "contragentGuid" argument,
 * then lists the names of that client's trade points in a ListView through the inner adapter. The
 * database helper is fetched lazily by getHelper using the context saved in onAttach, and
 * onDestroy hands it back. So onAttach must run before any database access.
 */
package com.syridex.mobixapp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.TradePoint;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

//This fragment handles clients - trade points
public class Fragment2 extends Fragment {
	/**
	 * Set in onAttach and used by getHelper and Log, so both need the fragment to be attached
	 * first.
	 */
	Context act;
	/**
	 * Stays null until the first getHelper call. onDestroy resets it to null after release, so
	 * each acquired helper is released once.
	 */
	MyOpenHelper databaseHelper = null;
	ListView lvObjects = null;
	
	@Override
	//calls the activity as the context
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.act = activity;
	}
	
	
	@Override
	//p - constructs fragment view
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Comes from the fragment's arguments bundle, so arguments with this key must be set
		// before the view is built.
		String contrGuidValue = getArguments().getString("contragentGuid");
		ContragentDetails contrDet = null;
		View generalview = inflater.inflate(R.layout.fragment2, null);
		lvObjects = (ListView) generalview.findViewById(R.id.lvObjects);	
		try {
			Dao<ContragentDetails, Integer> contrDao = getHelper().getContragentDao();
			QueryBuilder<ContragentDetails, Integer> qBuilder = contrDao.queryBuilder();
			
			// queryForFirst returns the first matching row, or null when none matches. With no
			// match the list gets no adapter and stays empty.
			PreparedQuery<ContragentDetails> prepQuery = qBuilder.where().eq("contragent_guid", contrGuidValue).prepare();
			 
			contrDet = contrDao.queryForFirst(prepQuery);
		} catch (SQLException e) { e.printStackTrace(); }
		if (contrDet != null) {
			Collection<TradePoint> coll = contrDet.getTradePoints();
			ArrayList<TradePoint> list =new ArrayList<TradePoint>();
			// The collection is copied into an ArrayList because the adapter reads rows by index
			// through List.get.
			list.addAll(coll);
			ObjectsAdapter adapter = new ObjectsAdapter(getActivity().getApplicationContext(), list);
			lvObjects.setAdapter(adapter);
		}
		return generalview;
	}
	
	
	//p - function that gets access to the database
	MyOpenHelper getHelper() {
		// Asks OpenHelperManager for the helper only once. Later calls reuse the field until
		// onDestroy clears it.
		if (databaseHelper == null) {
			databaseHelper =
					OpenHelperManager.getHelper(act, MyOpenHelper.class);
		}
		return databaseHelper;
	}
		
    @Override
	//p - function called to destroy fragment, also releases database handle
	public void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
            // Releases the helper obtained in getHelper. This is skipped if getHelper was never
            // called.
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
	}
	
	
	/**
	 * Shows the message as a long Toast using the context saved in onAttach.
	 */
	void Log(String msg){
		Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
	}
	
    //p - Preparing Adapter class, this is created to fill ListView with data about TradePoints of client 
	class ObjectsAdapter extends BaseAdapter {
	    Context ctx;
	    LayoutInflater inflater;
	    List<TradePoint> objects;

	    public ObjectsAdapter(Context context, List<TradePoint> data) {
	        // Keeps the given list itself, so row count and contents follow that list.
	        objects = data;
	        this.ctx = context;
	        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    // замена данных списка
	    void setNewData(List newData) {
	        // Replaces the backing list. getCount, getItem and getView then read the new one.
	        objects = newData;
	      
	    }

	    // кол-во элементов
	    public int getCount() {
	        return objects.size();
	    }

	    // элемент по позиции
	    public Object getItem(int position) {
	        return objects.get(position);
	    }

	    // id по позиции
	    public long getItemId(int position) {
	        // The row position is used as the id, so an id matches a row only while the list order
	        // is unchanged.
	        return position;
	    }

	    // пункт списка
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        // Reuses a recycled row view when the ListView provides one, and inflates a new row
	        // only when convertView is null.
	        if (view == null) {
	            view = inflater.inflate(R.layout.tradingpoints_row, parent, false);
	        }

	        TradePoint p = (TradePoint) getItem(position);

	        
	        TextView tv1 = (TextView) view.findViewById(R.id.tvField1);
	        TextView tv2 = (TextView) view.findViewById(R.id.tvField2);
	        TextView tv3 = (TextView) view.findViewById(R.id.tvField3);
	        // Only the first text field is filled, with the trade point's name.
	        tv1.setText(p.getName());	
	        
	        return view;
	    }
	    
	}
	
}
