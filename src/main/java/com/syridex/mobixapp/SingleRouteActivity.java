/*
 * Shows the route points of one route set in a list and lets the user open, tick, add or delete
 * them. onCreate reads the route id, the editable flag and the route date from the launching
 * intent. getRawRightCursor then loads the points and changeDataRaw wraps them in a new
 * RawCursorAdapter, and every later change (an OK visit result, an added point, a deletion)
 * repeats that load-and-rebind pair. Each row stores a Visit as a tag on its llOut layout, which
 * both the row click and the shared checkbox listener read back. Database access goes through a
 * lazily created ORMLite helper, released in onDestroy, and a separate DBDataSaver.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.DBDataSaver;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.RoutePoint;
import com.syridex.mobixapp.data.TradePoint;
import com.syridex.mobixapp.data.Visit;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleRouteActivity extends Activity {
	/**
	 * Request codes that tell the two child-activity results apart in onActivityResult.
	 */
	private static final int VISIT_ACTIVITY_RESULT = 0;
	private static final int ROUTE_POINT_ADDED = 1;

	/**
	 * Id of the parent route set; it filters the query in getRawRightCursor and comes from the
	 * "choosen_route_param" extra.
	 */
	String routeID="";
	String routeDateStr = "";
	Context context = null;
	ListView lvSingleRoute = null;
	TextView tvOut = null;
	DBDataSaver dbdatasaver = null;

	boolean showDebugInfo = false;
	/**
	 * Rows currently shown. Each reload replaces it whole, and the add-point menu reads it both
	 * for existing times and for the parent set of its first element.
	 */
	List<RoutePoint> activeList = null; 
	OnLvVisitListener onLvVisitClick = new OnLvVisitListener();
	/**
	 * Chosen by the "editable" extra, which defaults to true. It decides whether the add-point
	 * item is shown, the row background colour and whether delete buttons are visible.
	 */
	boolean editable = true;
	
	/**
	 * One listener shared by every row checkbox. It finds the row's Visit through the checkbox's
	 * grandparent, stores the new state through dbdatasaver, mirrors it into activeList and
	 * broadcasts only on checking.
	 */
	CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener =
			new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					try{
						Logtd("checked "+isChecked);
						Logtd("parent1 = " + buttonView.getParent());
						Logtd("parent2 = " + buttonView.getParent().getParent());
						// The cast relies on the row layout keeping the checkbox exactly two
						// levels below the tagged llOut layout.
						LinearLayout llOut = (LinearLayout) buttonView.getParent().getParent();
						Visit visit = (Visit) llOut.getTag(R.id.tagVisitId);
						Logtd(visit.toString());
						dbdatasaver.setRoutePointChecked(isChecked, visit.routepointID);
						// Rows are rebuilt from activeList, so its point takes the new state too.
						for(RoutePoint point : activeList){
							if(point.dbRoutePointId == visit.routepointID){
								point.visited = isChecked ? 1 : 0;
							}
						}
						// Unticking only stores the state; only ticking sends the broadcast.
						if(isChecked){
							sendMessage(visit);
						}
					} catch (Exception e){
						e.printStackTrace();
						Logtd(e.toString());
					}

				}
			};
			

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singleroute);

		context=this;

		// Boolean.valueOf gives true only for the text "true" in any case, so any other resource
		// value hides tvOut and silences Logd and Logtd.
		showDebugInfo = Boolean.valueOf(context.getString(R.string.show_debug_info));
		
		makeActionOverflowMenuShown();

		lvSingleRoute = (ListView) findViewById(R.id.lvSingleRoute);
		lvSingleRoute.setOnItemClickListener(onLvVisitClick);
		tvOut = (TextView) findViewById(R.id.tvOut);
		tvOut.setMovementMethod(ScrollingMovementMethod.getInstance());
		if(!showDebugInfo){
			tvOut.setVisibility(View.GONE);
		}

		dbdatasaver = new DBDataSaver(context);

		// The launch intent must carry extras, because getExtras() is dereferenced directly.
		routeID = (String) getIntent().getExtras().get("choosen_route_param");
		editable = getIntent().getBooleanExtra("editable", true);
		
		Logtd("In SingleRouteActivity: routeID = " + routeID);
		// The route date is used in the title and as the date part of any point added from the
		// menu.
		routeDateStr = getIntent().getExtras().getString("choosen_route_date", "");

		ActionBar aBar = getActionBar();
		if( aBar != null){
			aBar.setHomeButtonEnabled(true);
			String title = getString(R.string.title_singleroute);
			aBar.setTitle(title + " " + routeDateStr);
		}
		activeList = getRawRightCursor(routeID);
		changeDataRaw(activeList);

	}

	// Forces the overflow menu button to be shown even on devices with a hardware menu key
	private void makeActionOverflowMenuShown(){
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// If the field is absent, getDeclaredField throws and the catch only logs, leaving the
			// menu behaviour unchanged.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			Log.d("MainActivity", e.getLocalizedMessage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logtd("onStart()");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.singleroute_menu, menu);
		
		// Adding new points is only allowed for an editable route
		MenuItem mi = menu.findItem(R.id.itemNewPoint);
		if(editable){
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					// Collects each existing point's time as an HH:mm string for
					// CreateRoutePointActivity; a point at "D 09:30:00" contributes "09:30".
					ArrayList<String> times = new ArrayList<String>();
					for(RoutePoint point : activeList){
						Date date = point.getDateTimeParsed();
						String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
						android.util.Log.w(getClass().getName(), time);
						times.add(time);
					}
					Intent intent = new Intent(getApplicationContext(), CreateRoutePointActivity.class);
					intent.putExtra("times", times);
					// The new point comes back in the ROUTE_POINT_ADDED branch of
					// onActivityResult.
					startActivityForResult(intent, ROUTE_POINT_ADDED);
					return false;
				}			
			});
		} else {
			mi.setVisible(false);
		}
		
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		case R.id.itemClose:
			finish();
			break;
		default:
			;
		}
		// False is returned for every item after the two close cases call finish().
		return false;
	}


	void startVisitActivity(Visit visit){
		Intent intent = new Intent(this, VisitActivity.class);
		intent.putExtra("visitData", visit);
		startActivityForResult(intent, VISIT_ACTIVITY_RESULT);      
	}


	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		android.util.Log.w("SingleRoute", "check result");
		switch(requestCode) { 
		case VISIT_ACTIVITY_RESULT:
			
			// Only RESULT_OK reloads; any other result leaves the list as it was.
			if(resultCode == RESULT_OK){
				activeList = getRawRightCursor(routeID);
				changeDataRaw(activeList);
				
			}
			break;
			
		case ROUTE_POINT_ADDED:
			
			if(resultCode == RESULT_OK && data != null){
				RoutePoint result = (RoutePoint) data.getExtras().getSerializable("new_point_serialized");
				// The returned point carries only a time, so the full value is built from the
				// route date plus seconds: date D and time "14:05" give "D 14:05:00".
				result.setDateTime(routeDateStr + " " + result.getDateTimeWithoutParse() + ":00");
				// The parent set is taken from the first shown point, so this needs at least one
				// point in the list, which the delete button guarantees by refusing to remove the
				// last one.
				result.setParent(activeList.get(0).parentRouteSet);
				
				try {
					
					// Finds the contragent by guid. If none exists, an empty ContragentDetails row
					// is created so the new route point refers to a stored row.
					PreparedQuery<ContragentDetails> prepQuery = getHelper().getContragentDao().queryBuilder().where().eq("contragent_guid", result.getContragentGuid()).prepare();
					ContragentDetails contragent = getHelper().getContragentDao().queryForFirst(prepQuery);
					if(contragent == null){
						contragent = new ContragentDetails();
						getHelper().getContragentDao().create(contragent);
					}
					
					// The same lookup-or-create step for the trade point, keyed by the point's
					// object GUID.
					PreparedQuery<TradePoint> prepQueryTradePoint = getHelper().getTradingPointDao().queryBuilder().where().eq("tradepoint_guid", result.getObjectGUID()).prepare();
					TradePoint tradePoint = getHelper().getTradingPointDao().queryForFirst(prepQueryTradePoint);
					if(tradePoint == null){
						tradePoint = new TradePoint();
						getHelper().getTradingPointDao().create(tradePoint);
					}
					
					result.setTradePoint(tradePoint);
					result.setContragentDetails(contragent);
					getHelper().getRoutePointDao().create(result);
					Toast.makeText(this, "Точка успешно создана", Toast.LENGTH_LONG).show();
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
				
				activeList = getRawRightCursor(routeID);
				changeDataRaw(activeList);
			}
			
			break;
    default:
      break;
		}
	}


	/**
	 * A row click reads the Visit stored on the row's llOut layout and opens VisitActivity with
	 * it.
	 */
	class OnLvVisitListener implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Logtd("listview item clicked");
			
			LinearLayout llOut = (LinearLayout) v.findViewById(R.id.llOut);
			Visit visit = (Visit) llOut.getTag(R.id.tagVisitId);
			Logd("In OnItemClick " + visit);
			
			
			Logtd("In OnItemClick " + visit);
			startVisitActivity(visit);                
		}
	}


	/**
	 * Appends to tvOut even when it is hidden; Logd adds the showDebugInfo gate, while Logt and
	 * Logtd do the same with toasts.
	 */
	void Log(String message){          
		if(tvOut != null){
			tvOut.setText(tvOut.getText()+"\n"+message);
		}
	}

	void Logd(String message){
		if(showDebugInfo) {Log(message);}
	}

	void Logt(String message){
		if(context !=null){
			Toast.makeText(context,
					message,
					Toast.LENGTH_LONG)                    
					.show();  
		}
	}

	void Logtd(String message){
		if(showDebugInfo) {Logt(message);}
	}


	/**
	 * A new instance is made on every reload. getView inflates a fresh row on each call without
	 * reusing convertView, so every row gets its own listeners and Visit tag.
	 */
	class RawCursorAdapter extends BaseAdapter{
		List list = null;
		LayoutInflater inflater = null;
		Context ctx;


		RawCursorAdapter(Context context, List list){
			this.ctx = context;
			this.list = list;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return list.size(); 
		}
		@Override
		public Object getItem(int item) {
			return list.get(item);
		}
		@Override
		public long getItemId(int item) {
			return item;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Four text fields, each filled from its own source: contragent name, trade point
			// address, stored date-time and comment.
			int arrayOfIDs[] = new int[]{R.id.tvField1, R.id.tvField2, R.id.tvField4, R.id.tvField5};
			View view = inflater.inflate(R.layout.singleroute_row_cut, null);
			final RoutePoint point = (RoutePoint) getItem(position); 
			for(int id : arrayOfIDs){
				TextView tv = (TextView)view.findViewById(id);  
				switch(id){
				case R.id.tvField1:
					tv.setText(getContragentName(point));
					break;
				case R.id.tvField2:
					tv.setText(getTradePointAddress(point));
					break;
				case R.id.tvField4:
					tv.setText(point.getDateTime());
					break;
				case R.id.tvField5:
					tv.setText(point.getComment());
					break;
				default:
					tv.setText("unknown_field");
				}
			}
			Button delete = (Button) view.findViewById(R.id.buttonDelete);
			// In read-only mode the row gets a different colour and the delete button is hidden
			// but keeps its listener.
			if(editable){
				view.setBackgroundColor(Color.rgb(170, 199, 165));	
			} else {			
				view.setBackgroundColor(Color.argb(165, 0, 153, 204));
				delete.setVisibility(View.INVISIBLE);
			}
			delete.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Counts the points of the parent set and deletes only when more than one
					// remains, so a route never loses its last point.
					int amountInSet = point.parentRouteSet.getRoutePoints().size();
					if(amountInSet > 1){
						try {
							getHelper().getRoutePointDao().delete(point);
							Toast.makeText(v.getContext(), "Путевая точка успешно удалена", Toast.LENGTH_LONG).show();
						} catch (java.sql.SQLException e){
							e.printStackTrace();
							Toast.makeText(v.getContext(), "Невозможно удалить путевую точку", Toast.LENGTH_LONG).show();
						}
						// Reloads whether the delete succeeded or failed.
						activeList = getRawRightCursor(routeID);
						changeDataRaw(activeList);
					} else {
						Toast.makeText(v.getContext(), "Нельзя удалять последнюю точку маршрута", Toast.LENGTH_LONG).show();
					}
				}
			});
			
			CheckBox chBox = (CheckBox) view.findViewById(R.id.chbVisited);
			int visited = point.visited;
			// The state is set before the listener is attached, so restoring a row writes nothing
			// and sends no broadcast.
			chBox.setChecked(visited==1?true:false);
			chBox.setOnCheckedChangeListener(myOnCheckedChangeListener);
			ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
			chBox.setLayoutParams(params);
			
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.llOut);
			// The Visit handed to VisitActivity combines the point with names, address and GUIDs
			// looked up per row.
			Visit visit = new Visit(
					point,
					getContragentName(point),
					getTradePointName(point),
					getContragentAddress(point),
					point.getContragentGuid(),
					getObjectGUID(point)
					);
			ll.setTag(R.id.tagVisitId, visit);
			return view;
		}
		
	}


	void changeDataRaw(List list){
		// A new adapter is attached on each call instead of notifying the old one.
		RawCursorAdapter booksAd = new RawCursorAdapter(this, list);
		lvSingleRoute.setAdapter(booksAd);     
	}

	
	private List<RoutePoint> getRawRightCursor(String parentRoutesetId) {
		List<RoutePoint> initlist = new ArrayList<RoutePoint>();
		try {
			// Points are sorted ascending by date_column and limited to the given parent set; on
			// SQLException an empty list is returned.
			initlist = getHelper().getRoutePointDao().queryBuilder().orderBy("date_column", true).where().eq("parent_routeset", parentRoutesetId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return initlist;
	}
	
	MyOpenHelper databaseHelper = null;
	
	/**
	 * The helper is created on first use and released in onDestroy, which also clears the field.
	 */
	MyOpenHelper getHelper() {
		if(databaseHelper == null){
			databaseHelper = OpenHelperManager.getHelper(this, MyOpenHelper.class);
		}
		return databaseHelper;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbdatasaver.releaseHelper();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
	
	/**
	 * The lookup methods below re-read the related row by its id and fall back to the object
	 * already held by the point when no row is found or the query fails. getView calls several of
	 * them per row, so each row costs several queries.
	 */
	public String getContragentName(RoutePoint point){
		try {
			PreparedQuery<ContragentDetails> prepQuery = getHelper().getContragentDao().queryBuilder().where().eq("_id", point.getContragentDetails().dbContragentId).prepare();
			ContragentDetails contragent = getHelper().getContragentDao().queryForFirst(prepQuery);
			if(contragent != null){
				return contragent.getName();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return point.getContragentDetails().getName();
	}
	
	public String getTradePointName(RoutePoint point){
		try {
			PreparedQuery<TradePoint> prepQuery = getHelper().getTradingPointDao().queryBuilder().where().eq("_id", point.getTradePoint().dbPointId).prepare();
			TradePoint tradePoint = getHelper().getTradingPointDao().queryForFirst(prepQuery);
			if(tradePoint != null){
				return tradePoint.getName();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return point.getTradePoint().getName();
	}
	
	public String getTradePointAddress(RoutePoint point){
		try {
			PreparedQuery<TradePoint> prepQuery = getHelper().getTradingPointDao().queryBuilder().where().eq("_id", point.getTradePoint().dbPointId).prepare();
			TradePoint tradePoint = getHelper().getTradingPointDao().queryForFirst(prepQuery);
			if(tradePoint != null){
				return tradePoint.getAddress();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return point.getTradePoint().getAddress();
	}
	
	public String getContragentAddress(RoutePoint point){
		try {
			PreparedQuery<TradePoint> prepQuery = getHelper().getTradingPointDao().queryBuilder().where().eq("_id", point.getTradePoint().dbPointId).prepare();
			TradePoint tradePoint = getHelper().getTradingPointDao().queryForFirst(prepQuery);
			if(tradePoint != null){
				// A trade point whose address is the placeholder literal falls through to the
				// contragent's own address.
				if(!tradePoint.getAddress().equals("Адрес не задан")){
					return tradePoint.getAddress();
				} else {
					PreparedQuery<ContragentDetails> prepQuery1 = getHelper().getContragentDao().queryBuilder().where().eq("_id", point.getContragentDetails().dbContragentId).prepare();
					ContragentDetails contragentDetails = getHelper().getContragentDao().queryForFirst(prepQuery1);
					// With no contragent row the trade point address below is returned.
					if(contragentDetails != null){
						return contragentDetails.getContragentAddress();
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return point.getTradePoint().getAddress();
	}
	
	/**
	 * Looks the trade point up by the point's object GUID instead of by id, and falls back to the
	 * guid on the point's own TradePoint when the lookup gives nothing usable.
	 */
	public String getObjectGUID(RoutePoint point){
		try {
			PreparedQuery<TradePoint> prepQuery = getHelper().getTradingPointDao().queryBuilder().where().eq("tradepoint_guid", point.getObjectGUID()).prepare();
			TradePoint tradePoint = getHelper().getTradingPointDao().queryForFirst(prepQuery);
			if(tradePoint != null && !tradePoint.getGuid().equals("00000000-0000-0000-0000-000000000000")){
				return tradePoint.getGuid();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return point.getTradePoint().getGuid();
	}
	
	/**
	 * The broadcast carries the contragent and object names joined by a space, plus a type marker
	 * for route points.
	 */
	void sendMessage(Visit visit){
		android.util.Log.w("REQUEST ROUTE_GPS", "sending broadcast");
		Intent i = new Intent();
		i.putExtra("loc_extra", visit.contragentName + " " + visit.objectName);
		i.putExtra("loc_type", "loc_type_route_point");
    i.addCategory(Intent.CATEGORY_DEFAULT);

		sendBroadcast(i);
	}
}
