/*
 * Lists stored orders, lets the user narrow them to a date range, open one in OrderActivity for
 * editing, or delete it. On creation it first deletes orders older than 30 days and then reloads
 * the list. Every reload hands the shared FilterOrders.INSTANCE to an AsyncOrdersSearch task, and
 * fillInLv binds a list of row maps to the ListView. Each order id goes from the row data into a
 * view tag through MyListBinder, and the click and delete handlers read it back to query or delete
 * the order through the lazily created database helper. The filter is an enum singleton, so chosen
 * dates outlive this activity.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.syridex.mobixapp.async.AsyncOrdersSearch;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.Order;
import com.syridex.mobixapp.data.SoldGood;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class OrdersActivity extends Activity {
	/**
	 * Intent extra key for the id of an order that was sent, read in onActivityResult.
	 */
	public static final String ORDER_ID = "orderID";
    /**
     * Request code for every OrderActivity launch, for both new and existing orders;
     * onActivityResult acts only on this code.
     */
    public static final int ORDER_RESULT = 3;
    /**
     * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_SEND_ON_SERVER = 10;
    
    OnLvItemClicked onLvClick = new OnLvItemClicked();	
    /**
     * Filled on first use by getHelper; always read it through that method, never directly.
     */
    MyOpenHelper databaseHelper = null;
    
	/**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);
		
		ActionBar aBar = getActionBar();
		if (aBar != null){
			aBar.setHomeButtonEnabled(true);			
			// Title comes from the "orders" shared preference, with a built-in default when the
			// key is absent.
			aBar.setTitle(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("orders", "Заказы"));
		}				
		
	    // Runs the purge before the first list load, because checkOldRows itself triggers that
	    // load.
	    checkOldRows();
	}
	
	public void checkOldRows(){
		// вычисляем дату, 30 дней назад
	    Calendar cal = Calendar.getInstance();
	    // The cutoff keeps the current time of day: run on March 31 at 14:00, it becomes March 1
	    // at 14:00.
	    cal.add(Calendar.DAY_OF_MONTH, -30);
	    Date dateBefore30Days =  cal.getTime();

	    // удаляем заказы старше 30 дней
	    try {
	        DeleteBuilder<Order, Integer> delete = getHelper().getOrderDao().deleteBuilder();
	        
	        // Strictly earlier than the cutoff, so an order dated exactly at the cutoff instant is
	        // kept.
	        delete.where().lt("date", dateBefore30Days);
	        delete.delete();
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
	    Log.w("OrderActivity", "updateLV");
		updateLv();
		
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.orders_menu, menu);
		
		MenuItem mi = menu.findItem(R.id.itemNewOrder);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {				
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				Intent intent = new Intent(getApplicationContext(), OrderActivity.class);
				// Starts OrderActivity with no extras, unlike a row click, which passes the
				// existing order.
				startActivityForResult(intent, ORDER_RESULT );
				// Returning false lets Android go on to onOptionsItemSelected for this item, where
				// the default case does nothing.
				return false;
			}
		});
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		//строечка вернуться на предыдущий экран
		case android.R.id.home:
			finish();
			break;

		case R.id.itemFilters:
			//показать диалог для фильтров
			startChooseFiltersDialog();
			break;

		default:
			break;
		}
		
		// Always reports the item as handled, including ids that no case matches.
		return true;
	}
    
    
    private void startChooseFiltersDialog() {
        //Inflate the dialog
        LayoutInflater inflater = getLayoutInflater();
        
        // Inflated with no parent because the dialog becomes its container through setContentView.
        final View filtersDialogView = inflater.inflate(R.layout.dialog_orders_filters, null);
        final Dialog filtersDialog = new Dialog(this);	                
        
        filtersDialog.setTitle(R.string.title_filters);
        
        filtersDialog.setContentView(filtersDialogView);
        filtersDialog.setCancelable(true);
        // Shown before the pickers are set up; the updateDate calls below still refresh the
        // visible dialog.
        filtersDialog.show();		
		
		//настройка даты
        final DatePicker datePickerStart =  (DatePicker) filtersDialogView.
				findViewById(R.id.dpPickerOrders);
        //установка даты на DatePicker
        FilterOrders.INSTANCE.calendarStart.setTime(FilterOrders.INSTANCE.chosenDateStart);
		
		// calendarStart is shared scratch state: it is first reset from chosenDateStart, then
		// split into fields, because DatePicker takes year, month and day separately.
		int year = FilterOrders.INSTANCE.calendarStart.get(Calendar.YEAR);
		// Calendar months are zero-based, as DatePicker expects, so no conversion is needed.
		int month = FilterOrders.INSTANCE.calendarStart.get(Calendar.MONTH);
		int day = FilterOrders.INSTANCE.calendarStart.get(Calendar.DAY_OF_MONTH);
		
		datePickerStart.updateDate(year, month, day);
		
		//настройка даты
        final DatePicker datePickerEnd =  (DatePicker) filtersDialogView.
				findViewById(R.id.dpPickerOrdersEnd);
        //установка даты на DatePicker
        FilterOrders.INSTANCE.calendarEnd.setTime(FilterOrders.INSTANCE.chosenDateEnd);
		
		int yearEnd = FilterOrders.INSTANCE.calendarEnd.get(Calendar.YEAR);
		int monthEnd = FilterOrders.INSTANCE.calendarEnd.get(Calendar.MONTH);
		int dayEnd = FilterOrders.INSTANCE.calendarEnd.get(Calendar.DAY_OF_MONTH);
		
		datePickerEnd.updateDate(yearEnd, monthEnd, dayEnd);
		
		//отмена изменений фильтра
        Button btnCancelFilters = (Button) filtersDialogView.findViewById(R.id.btnCancelFilters);
        btnCancelFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Close the dialog
                filtersDialog.dismiss();
            }
        });
        
        //применение фильтра
        Button btnChangeFilters = (Button) filtersDialogView.findViewById(R.id.btnChangeFilters);
        btnChangeFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            	// Applying always turns on both bounds.
            	FilterOrders.INSTANCE.onDateStart = true;
				// The start is pinned to 00:00:00 of the chosen day, so the whole first day is
				// included.
				FilterOrders.INSTANCE.calendarStart.set(datePickerStart.getYear(), 
						datePickerStart.getMonth(), datePickerStart.getDayOfMonth(), 0, 0, 0);
                FilterOrders.INSTANCE.chosenDateStart = FilterOrders.INSTANCE.calendarStart.getTime();                
                
                FilterOrders.INSTANCE.onDateEnd = true;
				// The end is pinned to 23:59:59 of the chosen day: picking June 5 gives June 5
				// 23:59:59, so orders from that whole day match.
				FilterOrders.INSTANCE.calendarEnd.set(datePickerEnd.getYear(), 
						datePickerEnd.getMonth(), datePickerEnd.getDayOfMonth(), 23, 59, 59);
                FilterOrders.INSTANCE.chosenDateEnd = FilterOrders.INSTANCE.calendarEnd.getTime();
                
		        filtersDialog.dismiss();
		
				// The list reloads only after both dates are stored in the singleton that the
				// search task reads.
				updateLv();
            }
        });

    }   

    /**
     * To process the result of OrderActivity.
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.w("OrdersActivity", "check result of OrderActivity");
		switch (requestCode) {
		// Other request codes are ignored.
		case ORDER_RESULT:
			if (resultCode == RESULT_OK) {
				
				// RESULT_OK from OrderActivity means an order changed, so the list is searched
				// again with the current filter.
				AsyncOrdersSearch ars = new AsyncOrdersSearch(getApplicationContext(),this, FilterOrders.INSTANCE);
				ars.execute();
				
			} else if (resultCode == RESULT_SEND_ON_SERVER){
				AsyncOrdersSearch ars = new AsyncOrdersSearch(getApplicationContext(),this, FilterOrders.INSTANCE);
				if (data != null) {
					int orderID = data.getIntExtra(ORDER_ID, 0);
					ars.execute();
				} else {
					// Shown when the sent-order result arrives without an intent.
					Toast.makeText(getApplicationContext(), "Непредвиденная ошибка отправки", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
		
	}
    
	
	MyListBinder myListBinder = new  MyListBinder();
	
	public void updateLv(){
		//запрос из базы данных
		//получение запроса в асинхронной форме
		
		AsyncOrdersSearch ars = new AsyncOrdersSearch(getApplicationContext(),this, FilterOrders.INSTANCE);
		ars.execute();
		
	}
	
	
	
	/**
	 * Each element must be a HashMap with the keys listed in from, and "sentToServer" must hold a
	 * Boolean, because getView casts it and unboxes it without a check.
	 */
	public void fillInLv(List list) {
		//ключи полей строки
		String[] from = {"contragent", "id", "date", "sentToServer"};
		//идентификаторы соответствующих полей
		int[] to = {R.id.tvField1, R.id.tvFieldID, R.id.tvFieldDate, R.id.tvFieldSelected};

		// создаем адаптер
		SimpleAdapter listViewAdapter = new SimpleAdapter(this, list, R.layout.order_row, 
				from, to) {
			
         
            @Override
            public View getView(final int position, final View convertView, 
            		final ViewGroup parent) {
               // The superclass binds the text fields; the lines below only add the checkbox state
               // and the delete button per row.
               final View row = super.getView(position, convertView, parent);

                //здесь настраиваем каждый элемент listView
               CheckBox checkSent = (CheckBox) row.findViewById(R.id.tvFieldSelected);
               
                HashMap itemListInLv = (HashMap) list.get(position);
                boolean selectedOnClick = (boolean) itemListInLv.get("sentToServer");
                checkSent.setChecked(selectedOnClick);
                
                // A new listener is attached on every getView call, so recycled rows never keep a
                // listener from an earlier row.
                Button buttonDelete = (Button) row.findViewById(R.id.buttonDelete);
                buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
					deleteOrderDialog(view);
				}
                });
                // Orders already sent to the server get an invisible delete button, which still
                // keeps its space in the row; others get a visible one.
                if (selectedOnClick){
                	buttonDelete.setVisibility(View.INVISIBLE);
                	
                }
                else {
                	buttonDelete.setVisibility(View.VISIBLE);
                }
            	
            	return row;
            }
            
        };
        
				
		 ListView listView = (ListView) findViewById(R.id.lvOrders);
		 listView.setAdapter(listViewAdapter);
		 
		 //установка спец. обработчика теперь
		 listViewAdapter.setViewBinder(myListBinder);
		// установка слушателя
		 listView.setOnItemClickListener(onLvClick);
	}
	
	
	public void deleteOrderDialog (final View view){

		AlertDialog.Builder alert;
		alert = new AlertDialog.Builder(this);

		alert.setTitle("Удалить заказ")
		.setMessage("Вы уверены, что хотите удалить заказ?")
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				// continue with delete
				deleteRowFromDB (view);
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				// do nothing
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();

	}
	
	public void deleteRowFromDB (View view){
		// получение родителя кнопки на которую нажали
		LinearLayout parent = (LinearLayout)view.getParent();

		// Requires the delete button's direct parent to be a LinearLayout that also holds
		// tvFieldID; another layout would throw a ClassCastException above.
		View elemTV = parent.findViewById(R.id.tvFieldID);
		// The tag was stored by MyListBinder; the displayed text is not used as the id.
		int id = (int) elemTV.getTag(R.id.tagID);

		// удаление соответствующей записи из списка
		try {
			getHelper().getOrderDao().deleteById(id);
		} catch (SQLException e) {
			Toast.makeText(getApplicationContext(), "Ошибка удаления файла", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		// Reloads even after a failed delete, so the list always matches the database.
		updateLv();
		Log.w("FragmentGood", "fragmentGoodIdRemoved "+ id);

	}
	
	/**
	 * Обработчик событий нажатия на элементы ListView.
	 * 
	 */
	class OnLvItemClicked implements AdapterView.OnItemClickListener {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long rowId) {

				// The id is read from the tag stored by MyListBinder, not from the position
				// argument.
				View elem = v.findViewById(R.id.tvFieldID);
				int id = (int) elem.getTag(R.id.tagID);

				Log.w("StockActivity", "OnItemClicked " + id);
				
				try {
					Order currentOrder = getHelper().getOrderDao().queryForId(id);
					
					Intent intent = new Intent(getApplicationContext(), OrderActivity.class);
					// The "orderType" flag is true only here, where an existing order is opened; a
					// new order from the menu gets no extras.
					intent.putExtra("orderType", true);
					intent.putExtra("idStock", currentOrder.stockId);
					intent.putExtra("idObject", currentOrder.object);
					intent.putExtra("GUIDContragent", currentOrder.contragentGUID);
					// Both "idObject" and "GUIDObject" carry the same currentOrder.object value.
					intent.putExtra("GUIDObject", currentOrder.object);
					intent.putExtra("idOrder", currentOrder.dbGoodId);
					intent.putExtra("is_blocked", currentOrder.isSentToServer());	
					
					Bundle bundle = new Bundle();
					
					ArrayList<Parcelable> arraySoldGood = new ArrayList<Parcelable>();
					
					// Copied into an ArrayList<Parcelable> because putParcelableArrayList accepts
					// only that element type; SoldGood must therefore be Parcelable.
					for (SoldGood sltGood : currentOrder.getSoldGood()){
						arraySoldGood.add(sltGood);
					}								
					bundle.putParcelableArrayList("idsPrices", arraySoldGood);

					intent.putExtras(bundle);
					
					// Uses the same request code as a new order, so returning from an edit also
					// refreshes the list.
					startActivityForResult(intent, OrdersActivity.ORDER_RESULT);
					
				} catch (SQLException e) {
					e.printStackTrace();
					
				};
							
			}						
	}
	
	class MyListBinder implements SimpleAdapter.ViewBinder {
		public boolean setViewValue(View view, Object data,
	            String textRepresentation) {
					boolean neutral = false;
					
					// Only tvFieldID is handled; any other view returns false and keeps
					// SimpleAdapter's default binding, such as the checked state for the CheckBox.
					int vID = view.getId();
					switch (vID) {
					case R.id.tvFieldID:
						int fieldID = (int) data;
	            		
	            		// Returning true means SimpleAdapter sets no text on this view; the id is
	            		// only kept as a tag for the click and delete handlers.
	            		view.setTag(R.id.tagID, fieldID);
						neutral = true;
						break;
                    
					}
					return neutral;
			}		
	};
	

    /**
     * A single-instance enum, so the dialog, the search task and every list reload share one
     * filter.
     */
    public enum FilterOrders {    	

    	INSTANCE;
    	
    	public boolean onDateStart;
        public Date chosenDateStart;
        public boolean onDateEnd;
        public Date chosenDateEnd;
        
        /**
         * Months are zero-based: (2000, 0, 1) is January 1, 2000, and (year, 11, 31) below is
         * December 31 of the current year, which getInitDate moves to 23:59:59.
         */
        Calendar calendarStart = new GregorianCalendar(2000, 0, 1, 0, 0, 0);
        Calendar calendarEnd = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), 11, 31, 0, 0, 0);
        
    	FilterOrders(){
    		onDateStart = true;
    		chosenDateStart = getInitDate(calendarStart, false);
    		
    		onDateEnd = true;
    		chosenDateEnd = getInitDate(calendarEnd, true);
    		
    	}
    	// выставить время на начало или конец дня
    	public Date getInitDate(Calendar cal, boolean endOfDay){   

    	     // Changes the calendar it is given as well as returning its time, so calendarStart
    	     // and calendarEnd themselves keep the adjusted times.
    	     if (!endOfDay) {
	    	     cal.set(Calendar.HOUR_OF_DAY, 00);
	    	     cal.set(Calendar.MINUTE, 0);
	    	     cal.set(Calendar.SECOND, 00);
	    	     cal.set(Calendar.MILLISECOND, 0);	    	     	     
    	     }
    	     else
    	     {
	    	     cal.set(Calendar.HOUR_OF_DAY, 23);
	    	     cal.set(Calendar.MINUTE, 59);
	    	     // Milliseconds are not set on this branch; a calendar built from fields, like
	    	     // calendarEnd, already has them at zero.
	    	     cal.set(Calendar.SECOND, 59);	    	     
    	     }

    	     return cal.getTime();
    	}
    	
    }
    
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Gets the helper
	 * 
	 * @return the database helper
	 */
	MyOpenHelper getHelper() {
		if (databaseHelper == null) {
			// Obtained once and cached for the life of this activity, so later DAO calls reuse the
			// same helper.
			databaseHelper = OpenHelperManager.getHelper(
					getApplicationContext(), MyOpenHelper.class);
		}
		return databaseHelper;
	}		
	
	
		
}
