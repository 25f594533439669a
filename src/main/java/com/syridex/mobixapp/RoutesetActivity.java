/*
 * Lists stored route sets whose dates fall in a chosen period, sorted oldest first, and lets the
 * user open, delete or create them. getRoutesetList loads every record through the ORMLite DAO,
 * then sorts it and filters it by the date1/date2 bounds. changeData then installs a fresh
 * RouteAdapter over the result. The bounds start at 1 January 2000 and the last day of the current
 * year, and the period dialog replaces them. Every later reload uses the current bounds, whether
 * it follows the dialog, a delete or a return from a child activity. The database helper is
 * obtained lazily and released in onDestroy.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.RouteSet;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class RoutesetActivity extends Activity
{

	ListView lvRoutes = null;

	Context context = null;
	TextView tvOut = null;
	boolean showDebugInfo = false;

	/**
	 * Route sets currently shown, replaced on each reload.
	 */
	List<RouteSet> activeList = null;

	/**
	 * Used both for the row's date text and for the date tag passed to SingleRouteActivity, so 5
	 * March 2024 becomes "05.03.2024".
	 */
	SimpleDateFormat formatter = new SimpleDateFormat( "dd.MM.yyyy",
	      Locale.getDefault() );
	/**
	 * Mutable scratch calendar shared by onCreate and the period dialog, which overwrite its time
	 * as they go.
	 */
	Calendar calendar = Calendar.getInstance();

	DatePicker picker1 = null;
	DatePicker picker2 = null;

	/**
	 * Inclusive lower and upper bounds of the shown period; getRoutesetList applies no limit for a
	 * null bound.
	 */
	Date date1 = null;
	Date date2 = null;
	
	/**
	 * Request codes for child activities; onActivityResult chooses its reload path by them.
	 */
	static final int ROUTE_POINT_RESULT = 1;
	public static final int ROUTE_RESULT = 0;

	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.routeset );

		context = this;

		// Debug output is switched by a string resource parsed as a boolean, so any text other
		// than "true" (case ignored) turns it off.
		showDebugInfo = Boolean.valueOf
		      ( context.getString( R.string.show_debug_info) );

		// Enable the home button in the action bar.
		android.app.ActionBar aBar = getActionBar();
		if (aBar != null)
	      aBar.setHomeButtonEnabled( true );
		
		makeActionOverflowMenuShown();
    
		lvRoutes = ( ListView ) findViewById( R.id.lvRoutes );
		lvRoutes.setOnItemClickListener( onLvRoutesClick );
		tvOut = ( TextView) findViewById( R.id.tvOut );
		tvOut.setMovementMethod( ScrollingMovementMethod.getInstance() );

		if (!showDebugInfo)
			tvOut.setVisibility( View.GONE );
		// The calendar is set to now so that its year gives the default upper bound below.
		calendar.setTime( new Date() );

		DateFormat formatter2 = new SimpleDateFormat
			("dd/MM/yyyy", Locale.getDefault() ); 
		// GregorianCalendar months are zero-based, so 0 here is January and 11 below is December.
		Calendar calendar2 = new GregorianCalendar( 2000, 0, 1, 0, 0, 0 ); 
		
		date1 = calendar2.getTime();
		// The default upper bound is midnight at the start of 31 December of the current year, so
		// route sets later on that day stay outside until a period is chosen.
		calendar2 = new GregorianCalendar( calendar.get( Calendar.YEAR ), 11, 31, 0, 0, 0 ); 
		
		date2 = calendar2.getTime();

		try
		{
			// Formatting and then parsing with a day-only pattern truncates each bound to midnight
			// in the default time zone; if parsing fails, the values built above stay.
			date1 = formatter2.parse( formatter2.format( date1 ) );
			date2 = formatter2.parse( formatter2.format( date2 ) );
		}
		catch ( ParseException e )
		{
			e.printStackTrace();
		}

		Logd( date1.toString() );
		Logd( date2.toString() );

		Logtd( "activeList == " + activeList );
		
		if ( activeList == null )
		{
			activeList = getRoutesetList( date1, date2 );
		}

		changeData( activeList );
	}

	/**
	 * Sets ViewConfiguration's private sHasPermanentMenuKey flag to false by reflection, so the
	 * device is treated as having no hardware menu key and the overflow button shows in the action
	 * bar. If the field is absent or inaccessible, the exception is only logged and the default
	 * behaviour stays.
	 */
	private void makeActionOverflowMenuShown()
	{
		try
		{
			ViewConfiguration config =  ViewConfiguration.get( this );
			Field menuKeyField = ViewConfiguration.class.getDeclaredField
			      ( "sHasPermanentMenuKey" );
			
         if (menuKeyField != null)
         {
	         menuKeyField.setAccessible( true );
	         menuKeyField.setBoolean( config, false );
         }
      }
		catch ( Exception e )
		{
			Log.d("MainActivity", e.getLocalizedMessage() );
      }
	}

	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );

		getMenuInflater().inflate( R.menu.routes_menu, menu );
		
		MenuItem mi = menu.findItem( R.id.itemNewRoute );
		// The listener starts route creation under ROUTE_RESULT; returning false leaves the click
		// unconsumed, so it also reaches onOptionsItemSelected, where no case matches it.
		mi.setOnMenuItemClickListener( new  MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick( MenuItem menuItem )
			{
				Intent intent = new Intent( getApplicationContext(), CreateRouteActivity.class );
		      startActivityForResult( intent, ROUTE_RESULT );

				return false;
			}
		} );

		return true;
	}

	/**
	 * Home and itemClose both just finish, and every item is reported as handled, including ones
	 * no case matches.
	 */
	public boolean onOptionsItemSelected( MenuItem item )
	{
		super.onOptionsItemSelected( item );
		
		int id = item.getItemId();
		switch ( id )
		{
			case android.R.id.home:
				finish();
				break;
	
			case R.id.itemClose:
				finish();
				break;
				
			case R.id.itemChoosePeriod:
				startChoosePeriodDialog();
				break;
		}

		return true;
	}

	/**
	 * The three extras carry the route set id as a string, its date as dd.MM.yyyy and whether it
	 * may be edited; the result comes back under ROUTE_POINT_RESULT and triggers a reload.
	 */
	void startSingleRouteActivity( String routesetId, String routeDateStr, boolean editable )
	{
	   Intent intent = new Intent( this, SingleRouteActivity.class );

		intent.putExtra( "choosen_route_param", routesetId );
	   intent.putExtra( "choosen_route_date", routeDateStr );
	   intent.putExtra( "editable", editable );
	   
	   startActivityForResult( intent, ROUTE_POINT_RESULT );
	}

	/**
	 * Shows a dialog with two date pickers preset from the current bounds; confirming stores a
	 * whole-day range and reloads the list.
	 */
	void startChoosePeriodDialog()
	{
		final Dialog dialog;
		View periodDialogView = getLayoutInflater().inflate
			( R.layout.dialog_period, null );

		dialog = new Dialog( this );
		dialog.setTitle( R.string.title_period );
		dialog.setContentView( periodDialogView );
		dialog.show();

		// picker1 and picker2 are assigned below this handler, but it only reads them when
		// clicked, after this method has returned.
		final Button btnChangePeriod = ( Button ) periodDialogView.findViewById( R.id.btnChangePeriod );
		
		btnChangePeriod.setOnClickListener( new Button.OnClickListener()
		{
			public void onClick( View view )
			{
				// The start is taken at 00:00:00.000 and the end at 23:59:59.999, so both chosen
				// days are covered in full: picking 5 to 7 March gives 5 March 00:00 to 7 March
				// 23:59:59.999, and a route set at 7 March 18:00 is kept.
				calendar.set( picker1.getYear(), picker1.getMonth(), picker1.getDayOfMonth(), 0, 0, 0 );
				calendar.set( Calendar.MILLISECOND, 0 );
				date1 = calendar.getTime();
				
				calendar.set( picker2.getYear(), picker2.getMonth(), picker2.getDayOfMonth(), 23, 59, 59 );
				calendar.set( Calendar.MILLISECOND, 999 );
				date2 = calendar.getTime();
				
				Logd( date1.toString() );
				Logd( date2.toString() );

				activeList = getRoutesetList( date1, date2 );
				changeData( activeList );
				Logtd( "activeList == " + activeList );

				dialog.dismiss();
			}
		} );

		picker1 = ( DatePicker ) periodDialogView.findViewById( R.id.dpPicker1 );
		// With a null bound, the picker shows whatever time the shared calendar last held.
		if ( date1 != null )
		{
			calendar.setTime( date1 );
		}
		
		picker1.updateDate( calendar.get( Calendar.YEAR), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DAY_OF_MONTH ));
		picker1.invalidate();
		
		picker2 = ( DatePicker ) periodDialogView.findViewById( R.id.dpPicker2 );
		if ( date2 != null )
		{
			calendar.setTime( date2 );
		}
		
		picker2.updateDate( calendar.get( Calendar.YEAR), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DAY_OF_MONTH ));
		picker2.invalidate();
	}

	/**
	 * Reads the whole table, sorts it ascending by date, and keeps each route set that is neither
	 * before startDate nor after endDate, so a date equal to a bound is kept; a null bound is
	 * skipped. Any exception is printed and the list built so far is returned, which is empty if
	 * the query or the sort failed.
	 */
	private List<RouteSet> getRoutesetList( Date startDate, Date endDate )
	{
		List<RouteSet> result = new ArrayList<RouteSet>();
		try
		{
	      Dao<RouteSet, Integer> routesetDao = getHelper().getRouteSetDao();
	      
	      List<RouteSet> initlist = routesetDao.queryForAll();
	      
			Collections.sort( initlist, new Comparator<RouteSet>()
			{
				@Override
				public int compare( RouteSet set1, RouteSet set2 )
				{
					Date date1 = set1.getRoutesetDateTime();
					Date date2 = set2.getRoutesetDateTime();
					
					// Equal dates give 0, and Collections.sort is stable, so route sets with the
					// same date keep their query order.
					return date1.before( date2) ?
							-1 :
							date1.after( date2 ) ?
							      1 : 0;
				}
			} );
			
			for ( RouteSet route : initlist )
			{
				boolean addRoute = true;
				
				Date routedate = route.getRoutesetDateTime();

				if ( startDate != null)
				{
					if ( routedate.before( startDate ) )
					{
						addRoute = false;
					}
				}
				
				if ( endDate != null )
				{
					if ( routedate.after( endDate ) )
					{
						addRoute = false;
					}
				}

				if ( addRoute )
				{
					result.add( route );
				}
			}
      }
		catch ( Exception e )
		{
	      e.printStackTrace();
      }
		return result;
	}

	/**
	 * A new adapter is set on every reload instead of updating the old one, so all rows are
	 * rebuilt from the given list.
	 */
	void changeData( List<RouteSet> list )
	{
		RouteAdapter routesAdapter = new RouteAdapter( this, list );

		lvRoutes.setAdapter( routesAdapter );
	}

	MyOpenHelper databaseHelper = null;

	/**
	 * The helper is fetched once and cached; onDestroy releases it only if it was fetched, which
	 * keeps OpenHelperManager's get and release calls paired.
	 */
	MyOpenHelper getHelper()
	{
		if ( databaseHelper == null )
		{
			databaseHelper = OpenHelperManager.getHelper( this,
					MyOpenHelper.class );
		}
		
		return databaseHelper;
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		if ( databaseHelper != null )
		{
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Appends a line to the on-screen debug text; Logd does this only with debug info on, Logt
	 * shows a long toast, and Logtd shows it only with debug info on.
	 */
	void Log( String str )
	{
		if ( tvOut != null )
			tvOut.setText( tvOut.getText() + "\n" + str );
	}

	void Logd( String str )
	{
		if ( showDebugInfo )
		{
			Log( str );
		}
	}

	void Logt( String str )
	{
		if ( context != null )
		{
			Toast.makeText(context, str, Toast.LENGTH_LONG ).show();
		}
	}

	void Logtd( String str )
	{
		if ( showDebugInfo )
		{
			Logt( str );
		}
	}

	/**
	 * Reads the id and date back from the view tags set in getView, looks up whether the route set
	 * is editable (true if the lookup throws SQLException), and opens it.
	 */
	class OnLvRoutesListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position,
				long toDoID )
		{
			// Получаем выбранный пункт
			String routesetId = ( String ) ( ( LinearLayout ) view.findViewById( R.id.llOut ) ).getTag( R.id.tagRouteParam );
			String routeDate = ( String ) ( ( TextView ) view.findViewById( R.id.tvField1 ) ).getTag( R.id.tagRouteDate );

			boolean editable = true;
			try
			{
	         editable = getHelper().getRouteSetDao().queryForId( Integer.parseInt( routesetId) ).isEditable();
         }
			catch ( SQLException e )
			{
	         e.printStackTrace();
         }
			
			startSingleRouteActivity( routesetId, routeDate, editable );
		}
	}

	OnLvRoutesListener onLvRoutesClick = new OnLvRoutesListener();

	/**
	 * Adapter over a fixed list; getItemId returns the position, not a database id.
	 */
	class RouteAdapter extends BaseAdapter
	{
		List<RouteSet> list = null;
		LayoutInflater inflater = null;
		Context ctx;

		RouteAdapter( Context context, List<RouteSet> routesList )
		{
			ctx = context;
			inflater = ( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			list = routesList;
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		// элемент по позиции
		@Override
		public Object getItem( int position )
		{
			return list.get( position );
		}

		// id по позиции
		@Override
		public long getItemId( int position )
		{
			return position;
		}

		// пункт списка
		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{

			final RouteSet routeset = ( RouteSet ) getItem( position );

			View view = convertView;
			// Rows are recycled, so every text, tag, colour and visibility below is set on each
			// call to overwrite what the previous row left.
			if ( view == null )
			{
				view = inflater.inflate( R.layout.routes_row, parent, false );
			}

			String routeDateStr = formatter.format( routeset.getRoutesetDateTime() );
			
			( ( TextView ) view.findViewById( R.id.tvField1 ) )
			      .setText( routeDateStr );
			view.findViewById( R.id.tvField1 ).setTag( R.id.tagRouteDate, routeDateStr );
			( ( TextView ) view.findViewById( R.id.tvField1 ) )
			      .setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
			( ( TextView ) view.findViewById( R.id.tvField2 ) )
			      .setText( String.format( Locale.getDefault(), "%d", routeset.getRoutepointCount() ) );
			( ( TextView ) view.findViewById( R.id.tvField2 ) )
			      .setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

			view.findViewById( R.id.llOut ).setTag( R.id.tagRouteParam, String.valueOf( routeset.getRoutesetId() ) );

			// Editable rows get a green background and a visible button; other rows hide the
			// button with INVISIBLE, which keeps the space it takes in the layout.
			if ( routeset.isEditable() )
			{
				view.findViewById( R.id.llOut ).setBackgroundColor( Color.rgb(170, 199, 165 ));
				view.findViewById( R.id.buttonChange ).setVisibility( View.VISIBLE );
			}
			else
			{
				view.findViewById( R.id.llOut ).setBackgroundColor( Color.TRANSPARENT );
				view.findViewById( R.id.buttonChange ).setVisibility( View.INVISIBLE );
			}
			// The button deletes this row's route set and reports success or failure in a toast;
			// the list is reloaded with the current bounds either way.
			view.findViewById( R.id.buttonChange ).setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view ) {
					try
					{
	               getHelper().getRouteSetDao().delete(routeset );
	               
	               Toast.makeText( view.getContext(), "Маршрут успешно удален",
      					Toast.LENGTH_LONG ).show();
               }
					catch ( SQLException e )
					{
		            e.printStackTrace();
						Toast.makeText( view.getContext(), "Невозможно удалить маршрут",
      					Toast.LENGTH_LONG ).show();
               }

					activeList = getRoutesetList( date1, date2 );
					changeData( activeList );
				}
			});

			return view;
		}
	}

	/**
	 * ROUTE_RESULT has no break and falls into the next case, so returning from either child
	 * activity reloads the list whatever the result code, and a successful creation reloads it
	 * twice.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
	  	Log.w( getClass().getName(), "onActivityResult");
	  
	  	switch(requestCode)
	  	{
	  		case ROUTE_RESULT:
				{
					if ( resultCode == Activity.RESULT_OK )
					{
						activeList = getRoutesetList( date1, date2 );
						changeData( activeList );
					}
				}
	  		case ROUTE_POINT_RESULT:
				{
					activeList = getRoutesetList( date1, date2 );
					changeData( activeList );
					break;
				}
	  	}
	}
}
