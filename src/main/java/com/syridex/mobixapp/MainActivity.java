/*
 * Main menu screen of the app. onCreate sets up the helpers, then registers a location-settings
 * broadcast receiver for three seconds. On the first launch it fills the database with demo data:
 * a background thread calls the five load methods in turn, each with an empty file name. Each load
 * method reads XML through FileReadWriter, hands the parsed data to DBDataSaver and returns a
 * status message. onClick starts the other screens, and exit shuts the app down. The database
 * helper is taken lazily from OpenHelperManager and released in onDestroy.
 */
package com.syridex.mobixapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.async.AsyncSumOrdersCounter;
import com.syridex.mobixapp.connectors.DBDataSaver;
import com.syridex.mobixapp.connectors.FileReadWriter;
import com.syridex.mobixapp.connectors.Logger;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.connectors.ServiceConnector;
import com.syridex.mobixapp.data.AgentServerOptions;
import com.syridex.mobixapp.data.ContragentsDataGroup;
import com.syridex.mobixapp.data.Goods;
import com.syridex.mobixapp.data.ResponseWrapper;
import com.syridex.mobixapp.data.RouteGroup;
import com.syridex.mobixapp.data.Stocks;
import com.syridex.mobixapp.data.Surveys;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;

public class MainActivity extends Activity {

	public static final String BROADCAST_ACTION = "com.syridex.mobixapp.MainActivity";
	/**
	 * Set to the activity itself in onCreate, and used for helpers, resources and the device id.
	 */
	Context context;
	String AppDir = "";
	boolean showDebugInfo = false;
	AgentServerOptions servOptions = new AgentServerOptions();
	FileReadWriter frw = null;
	ResponseWrapper initresponse = null;
	ServiceConnector serviceconnector = null;
	DBDataSaver dbdatasaver = null;

	MyOpenHelper databaseHelper;


	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = this;
		dbdatasaver = new DBDataSaver(context);
		Logger.createInstance(this);
		this.AppDir = context.getString(R.string.app_dir_temp);
		// Boolean.valueOf is true only for "true" in any case; any other resource text gives
		// false.
		this.showDebugInfo = Boolean.valueOf(context
				.getString(R.string.show_debug_info));
		makeActionOverflowMenuShown();
		frw = new FileReadWriter(context);
		// The device code is the ANDROID_ID secure setting, read through context, which was
		// assigned above.
		servOptions.deviceCode = getDeviceId_2();
		serviceconnector = ServiceConnector.getInstance(context);
		frw.createFile(AppDir, "");
		initresponse = new ResponseWrapper();
		
		// Регистрируем BroadcastReceiver

		IntentFilter intFilt = new IntentFilter();
		// The receiver is live only until the delayed unregister below runs, so broadcasts after
		// that are not received here.
		intFilt.addAction(BROADCAST_ACTION);
		intFilt.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mMessageReceiver, intFilt);
		// через 3 сек. снимаем регистрацию BroadcastReceiver
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				try {
					// exit() may have unregistered the receiver already; the
					// IllegalArgumentException for a second unregister is caught and printed.
					unregisterReceiver(mMessageReceiver);
				}catch(IllegalArgumentException e) {
					e.printStackTrace();
				}

				Log.w("receiver", "Unregister");
			}
		}, 3000);

		// Calls getHelper, which fetches the helper, then opens the writable database to log its
		// version.
		Log.w(getLocalClassName(), "DB version "+getHelper().getWritableDatabase().getVersion());

		// read values from PREFS
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
		// The key is absent until the first launch ends, so the default of -1 marks a first run;
		// 100 is written below.
		long alreadyLaunchedCount = sharedPref.getInt("already_launched", -1);
		// при первом запуске загружаем демо-данные
		if(alreadyLaunchedCount==-1)
		{
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("Ожидайте");
			pd.setMessage("Загрузка демо-данных");
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMax(4);

			pd.setIndeterminate(true);

			pd.show();
			// Runs once, about 4 s after the dialog is shown, on the thread that created it.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg)
				{
					// The five loads run in order off the UI thread, each with an empty file name,
					// and their status strings are discarded.
					class MyThread extends Thread {
						public void run()
						{
							super.run();
							loadStocks("");
							updateGoods("","");
							updateContragents("", "");
							loadSurveys("");

							loadRoutes("");
						}
					}
					MyThread myThread = new MyThread();
					myThread.start();
					pd.setIndeterminate(false);
					// Progress starts at 0 with max 4, so this branch is taken: progress goes to 4
					// and the text changes. The dialog is dismissed after a one-second sleep,
					// without waiting for MyThread.
					if(pd.getProgress()<pd.getMax())
					{
						pd.incrementProgressBy(4);
						pd.incrementSecondaryProgressBy(75);
						h.sendEmptyMessageDelayed(0,100);

						pd.setMessage("Готово");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						pd.dismiss();
					}
					else {
						pd.dismiss();
					}
				}
			};
			handler.sendEmptyMessageDelayed(0,4000);
			SharedPreferences.Editor editor = sharedPref.edit();
			// Written right away, before the delayed load runs, so a restart in between does not
			// repeat the demo load.
			editor.putInt("already_launched", 100);
			editor.commit();
		}
	}

	/**
	 * A save code of 0 gives the success text and any other code gives the error text. An
	 * exception while reading or saving is appended to the empty result as a read-error message.
	 */
	public String loadStocks(String fileName){

		String resultStr = "";
		try{
			Stocks stocks = new FileReadWriter(this.getApplicationContext()).readStocksXml(fileName);
			int resultCode = dbdatasaver.saveStocks(stocks);
			if(resultCode==0)
			{
				resultStr = "Склады из файла "+fileName+" успешно загружены в БД.";
			} else
			{
				resultStr = "Во время загрузки складов в БД возникли ошибки.";
			}
		}catch(Exception e){
			resultStr += "Ошибка чтения и загрузки файла "+fileName;
			e.printStackTrace();
		}

		return resultStr;
	}

	/**
	 * Same result rules as loadStocks, except that the exception text is appended after the
	 * read-error message.
	 */
	public String updateGoods(String dir,String fileName){
		String resultStr = "";
		try{
			Goods goods = new FileReadWriter(this.getApplicationContext()).readGoodsXml(fileName);
			int resultCode = dbdatasaver.updateGoods(goods);
			if(resultCode==0)
			{
				resultStr = "Товары из файла "+fileName+" успешно обновлены в БД.";
			} else
			{
				resultStr = "Во время обновления товаров в БД возникли ошибки.";
			}
		}catch(Exception e){
			resultStr += "Ошибка чтения и загрузки файла "+fileName+" : ";
			resultStr += e.toString();
			e.printStackTrace();
		}

		return resultStr;
	}

	public String updateContragents(String dir,String fileName){
		String resultStr = "";

		try{
			ContragentsDataGroup dataGroup = new FileReadWriter(this.getApplicationContext()).readDataGroupXml(fileName);
			// Contacts and networks are dropped once the file is read, so a file that fails to
			// read keeps the stored ones.
			getHelper().dropContactsAndNetworks();
			// The group is saved once, by GUID; contacts and networks were dropped above, so each is
			// stored once. The update's result code decides the message.
			int resultCode = dbdatasaver.updateContragentsData(dataGroup.getContragentsGroup());
			// 0 means the update succeeded, and any other code gives the error text.
			if(resultCode==0)
			{
				resultStr = "Контрагенты из файла "+fileName+" успешно обновлены в БД.";
			} else
			{
				resultStr = "Во время обновления контрагентов в БД возникли ошибки.";
			}
		}catch(Exception e){
			resultStr += "Ошибка чтения и загрузки файла "+fileName+" : ";
			resultStr += e.toString();
			e.printStackTrace();
		}

		return resultStr;
	}

	/**
	 * Returns an empty string when the read and save both succeed, because saveSurveys' result is
	 * not checked. Only an exception produces a message.
	 */
	public String loadSurveys(String fileName){

		String resultStr = "";
		try{
			Surveys surveys = new FileReadWriter(this.getApplicationContext()).readSurveysXml(fileName);
			dbdatasaver.saveSurveys(surveys);
		}catch(Exception e){
			resultStr += "Ошибка чтения и загрузки файла "+fileName;
			e.printStackTrace();
		}

		return resultStr;
	}

	/**
	 * A save code of 0 gives the success text, and any exception gives the read-error text.
	 */
	public String loadRoutes(String fileName){
		String resultStr = "";

		try{
			RouteGroup rg = new FileReadWriter(this.getApplicationContext()).readRouteGroupXml(fileName);
			int resultCode = dbdatasaver.saveRouteGroup(rg);
			if(resultCode==0)
			{
				resultStr = "Склады из файла "+fileName+" успешно загружены в БД.";
			} else
			{
				resultStr = "Во время загрузки складов в БД возникли ошибки.";
			}
		}catch(Exception e){
			resultStr += "Ошибка чтения и загрузки файла "+fileName;
			e.printStackTrace();
		}

		return resultStr;
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including returns from other screens, so the order sum shown in the
		// TextView is recounted each time.
		AsyncSumOrdersCounter asyncSumOrdersCounter = new AsyncSumOrdersCounter(this, (TextView) this.findViewById(R.id.textViewSumOrders));
		asyncSumOrdersCounter.execute();
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false on this
	 * configuration, so the action bar shows the overflow menu. Any reflection failure is only
	 * logged at debug level.
	 */
	private void makeActionOverflowMenuShown() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			Log.d("MainActivity", ex.getLocalizedMessage());
		}
	}

	/**
	 * Called with the clicked view and switches on its id; ids not listed do nothing.
	 */
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.btnMarshrut:
				startRoutesActivity();
				break;
			case R.id.btnOrders:
				startOrdersActivity();
				break;

			case R.id.btnSurveys:
				startSurveysActivity();
				break;
			case R.id.btnObmen:
				startDataChangingActivity();
				break;
			case R.id.btnNastroyka:
				startOptionsActivity(false);
				break;
			case R.id.btnKontragent:
				startContragentsActivity();
				break;
			case R.id.goods:
				startGoodsActivity();
				break;
			case R.id.btnStocks:
				startStocksActivity();
				break;
			case R.id.btnExit:
				exit();
				break;
			case R.id.btnOrder:
				// There is no break here, so it falls into default, which only breaks.
				startOrderActivity();
			default:
				break;
		}

	}

	private void startSurveysActivity() {
		Intent intent = new Intent(this,SurveysListActivity.class);
		startActivity(intent);
	}

	private void startGoodsActivity() {
		Intent intent = new Intent(this,GoodsActivity.class);
		startActivity(intent);
	}



	void startRoutesActivity() {
		Intent intent = new Intent(this,RoutesetActivity.class);
		startActivity(intent);
	}

	void startContragentsActivity() {
		Intent intent = new Intent(this,ContragentsActivity.class);
		startActivity(intent);
	}

	void startDataChangingActivity() {
		Intent intent = new Intent(this,DataChangingActivity.class);
		startActivity(intent);
	}

	void startStocksActivity() {
		Intent intent = new Intent(this, StocksActivity.class);
		startActivity(intent);
	}

	void startOrderActivity(){
		Intent intent = new Intent(this,OrderActivity.class);
		startActivity(intent);
	}

	void startOrdersActivity(){
		Intent intent = new Intent(this,OrdersActivity.class);
		startActivity(intent);
	}

	/**
	 * The flag is passed to SettingsActivity as the "first_launch" extra; the only call here
	 * passes false.
	 */
	void startOptionsActivity(boolean firstLaunch) {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("first_launch", firstLaunch);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added here; returning true lets the menu be displayed.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public void exit(){
		Toast.makeText(MainActivity.this,
				"onOptionsItemClicked", Toast.LENGTH_SHORT)
				.show();
		// The interval task is set to 0, 0 before the receiver is unregistered, the activity
		// finished and the process ended.
		serviceconnector.changeIntervalTask(0, 0);
		try{
			unregisterReceiver(mMessageReceiver);
		}catch (IllegalArgumentException e){
			Log.w("RECEIVER", "receiver is already unregistered");
		}
		// finish() only schedules teardown; System.exit(0) then ends the whole process, including
		// any loader thread.
		finishActivity();
		System.exit(0);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

			case R.id.stopService:
				exit();
				break;
		}
		// Returns false for every item, including stopService after exit runs.
		return false;
	}

	@SuppressLint("HardwareIds")
	String getDeviceId_2() {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	void finishActivity() {
		this.finish();
	}

	/**
	 * On each broadcast it shows a dialog offering to open the location settings. "Да" starts that
	 * settings screen, while "Нет" only closes the dialog. The "message" extra is logged after the
	 * dialog is shown.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.w("main", "Got message");
			new AlertDialog.Builder(context)
					.setTitle("Настройки месторасположения")
					.setMessage(
							"Локация выключена. Хотите изменить настройки телефона?")
					.setPositiveButton("Да", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS)
							);
						}
					})
					.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();

			String message = intent.getStringExtra("message");
			Log.w("receiver", "Got message: " + message);

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// releaseHelper runs only if getHelper fetched a helper, so each getHelper is matched by
		// exactly one release.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Lazily fetches the ORMLite helper on first use and caches it until onDestroy clears it.
	 */
	private MyOpenHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(context, MyOpenHelper.class);
		}
		return databaseHelper;
	}
}
