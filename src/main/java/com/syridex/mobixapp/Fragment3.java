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
import com.syridex.mobixapp.data.ContractDetails;
import com.syridex.mobixapp.data.ContragentDetails;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

//фрагмент3, выводит информацию о контрактах
public class Fragment3 extends Fragment {
	Context act;
	MyOpenHelper databaseHelper = null;
	ListView lvObjects = null;
	TextView tvTotalDebt = null;
	View fragmentView = null;
	
	@Override
	//p - Function has context from activity
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.act = activity;
	}
	

	@Override
	//p - function called to generate fragment view
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The guid comes from the arguments bundle; a null bundle throws here.
		String contrGuidValue = getArguments().getString("contragentGuid");
		
		// Inflated with a null parent, so layout params on the root of fragment3_modif are
		// ignored.
		fragmentView = inflater.inflate(R.layout.fragment3_modif, null);
		lvObjects = (ListView) fragmentView.findViewById(R.id.lvContracts);
		tvTotalDebt = (TextView) fragmentView.findViewById(R.id.tvTotalDebt);
		
		ContragentDetails contrDet = getContragentByGuid(contrGuidValue);
		
		// With no matching contragent, or after a failed query, the list and the total debt are
		// left empty.
		if (contrDet != null)
			fillListView(contrDet);
		
		return fragmentView;
		
	}


	//p - function that returns contragent details by guid from database 
	private ContragentDetails getContragentByGuid(String contrGuidValue) {
		ContragentDetails contrDet = null;
		try {
			Dao<ContragentDetails, Integer> contrDao = getHelper().getContragentDao();
			QueryBuilder<ContragentDetails, Integer> qBuilder = contrDao.queryBuilder();
			
			PreparedQuery<ContragentDetails> prepQuery = qBuilder.where().eq("contragent_guid", contrGuidValue).prepare();
			 
			// Returns the first match only; if several rows share the guid, the rest are ignored.
			contrDet = contrDao.queryForFirst(prepQuery);
		} catch (SQLException e) { e.printStackTrace(); }
		// Null means no row was found or the query failed.
		return contrDet;
	}


	//p - fills list on view with contracts info
	private void fillListView(ContragentDetails contrDet) {
		Collection<ContractDetails> coll = contrDet.getContracts();
		ArrayList<ContractDetails> list =new ArrayList<ContractDetails>();
		// The same list feeds both the adapter and the total, so both show the same contracts.
		list.addAll(coll);
		ObjectsAdapter adapter = new ObjectsAdapter(getActivity().getApplicationContext(), list);
		lvObjects.setAdapter(adapter);
		
		setTotalDebtView(list);
	}


//p - function that calculates total debt and present it in a view
	private void setTotalDebtView(ArrayList<ContractDetails> list) {
		// An empty contract list gives a total of 0.0.
		double totalDebt = 0;
		for(ContractDetails det : list) {
			totalDebt += det.getDebt();
		}
		
		// Rounds to two decimals, for example 12.345 + 7.1 = 19.445, times 100 = 1944.5, which
		// rounds to 1945 and gives 19.45. Math.round returns a long, and the 1.0 factor forces
		// floating-point division.
		totalDebt = 1.0 * Math.round(totalDebt * 100) / 100;
		// String.valueOf drops trailing zeros, so 19.50 is displayed as 19.5.
		tvTotalDebt.setText(String.valueOf(totalDebt));
	}
		
	
	//p - function that returns database helper entity 
	MyOpenHelper getHelper() {
		// Created lazily on first use and kept until onDestroy releases it.
		if (databaseHelper == null) {
			databaseHelper =
					OpenHelperManager.getHelper(act, MyOpenHelper.class);
		}
		return databaseHelper;
	}
		
    @Override
	//p - function called to destroy, also release database helper used
	public void onDestroy() {
		super.onDestroy();
		// The release is balanced against the single getHelper() acquisition; resetting the field
		// prevents a double release.
		if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
	}
	
	
	//p - function used to output message to screen
	void Log(String msg){
		Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
	}
	//p - function used to output message to screen
    void Log(Long msg){
		// String.valueOf on a null Long gives "null" rather than throwing.
		Toast.makeText(act, String.valueOf(msg), Toast.LENGTH_LONG).show();
	}
    //p - function used to output message to screen
    void Log(int msg){
    	Toast.makeText(act, String.valueOf(msg), Toast.LENGTH_LONG).show();
    }
   
    
    
	//p - Preparing Adapter class, this creates and fills ListView with data about Contracts of Client
	class ObjectsAdapter extends BaseAdapter {
	    Context ctx;
	    LayoutInflater inflater;
	    List<ContractDetails> objects;

	    public ObjectsAdapter(Context context, List<ContractDetails> data) {
	        objects = data;
	        this.ctx = context;
	        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    // замена данных списка
	    void setNewData(List newData) {
	        // The ListView is not notified; call notifyDataSetChanged() after replacing the data.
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
	        // Uses the position as the id, so ids change when rows move.
	        return position;
	    }

	    // пункт списка
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        if (view == null) {
	            view = inflater.inflate(R.layout.contracts_row, parent, false);
	        }

	        ContractDetails p = (ContractDetails) getItem(position);

	        TextView tv1 = (TextView) view.findViewById(R.id.tvField1);
	        TextView tv2 = (TextView) view.findViewById(R.id.tvField2);
	        TextView tv3 = (TextView) view.findViewById(R.id.tvField3);
	        tv1.setText(p.getName());	
	        tv2.setText(String.valueOf(p.getDebt()));
	            
	        return view;
	    }
	}
}
