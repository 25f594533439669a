/*
 * Lists contragents a page at a time, fetching each page in the background through
 * AsyncContragentsSearch and showing it in a ListView. Search, sorting and filters all restart at
 * the first page. Every trigger (page buttons, sort labels, search view, filter dialog) first
 * changes shared fields, namely the row window, searchCondition, sortField and filters, and then
 * calls launchAsyncSearch, which hands their current values to a new search task.
 * changeListViewData is the public entry that installs rows. A row tap either opens
 * ContragentCardActivity for that row's GUID or, in pick mode, returns the GUID to the caller and
 * closes.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.async.AsyncContragentsSearch;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.NetworkInfo;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ContragentsActivity extends Activity {
	/**
	 * Sort modes kept in sortType; clicking the label of the active mode again goes back to
	 * SORT_DISABLED.
	 */
	public static int SORT_DISABLED = 0;					//Тип сортировки - отключена
	public static int SORT_BY_CONTRAGENT = 1;		//Тип сортировки - по контрагенту
	public static int SORT_BY_DEBT = 2;					//Тип сортировки - по долгу

	public static String SAVED_POSITION_FROM ="pos_from";
	public static String SAVED_POSITION_TO ="pos_to";
	public TextView currentPage;										//Текущая страница
	private int sortType = SORT_DISABLED;						//Выбранный тип сортировки
	/**
	 * Used both ways: a boolean extra with this name on the incoming intent turns on pick mode,
	 * and in pick mode the chosen GUID goes back under the same key.
	 */
	public static String RESULT_ATTRIBUTE = "onContragentResult";
	boolean sendResultOnClick = false;							//Флаг результата
	ListView lv0 = null; 														//ListView для списка контрагентов
	NumberFormat format=null;												//Формат для отображения количественных величин
	Context context = null;													//Контекст формы
	boolean showDebugInfo = false;									//Флаг отладки
	SearchView sv = null;														//SearchView в меню формы
	/**
	 * Row window passed to the search task as its two parameters. Paging shifts it by increment,
	 * and any change of search, sort or filter resets it to 0..increment.
	 */
	public int currentPositionFrom = 0;							//Текущая позиция с
	public int currentPositionTo = 50;							//Текущая позиция по
	public int increment = 50;											//Количество строк на страницу
	String searchCondition = null;									//Строка для поиска по таблице
	public String filterNetworkGuid = "";								//Строковое значение ГУИД выбранной сети в фильтрах
	/**
	 * A single instance: the dialog changes it in place, and each new search task gets a reference
	 * to this same object.
	 */
	Filters filters = new Filters();								//Объект для работы с фильтрами
  /**
   * Column name to sort by, or null for no sorting; only the two sort labels set it.
   */
  private String sortField = null;								//Строка для свойства выбора сортировки запроса
  
	MyQueryListener queryListener = new MyQueryListener();//Слушатель запросов к таблице Контрагентов
	
	MyOpenHelper databaseHelper = null;								//Подключение к базе данных (для ORMlite)
  MyListBinder myListBinder = new MyListBinder();				//Забиндер ListView
  OnLvContragentsListener onLvClick = new OnLvContragentsListener();//Обработчик короткого нажатия на ListView
  OnLvContragentsClose onLvClick2 = new OnLvContragentsClose();//Обработчик короткого нажатия на ListView
	List<NetworkInfo> networklist = null;						//Список сетей для диалога с фильтрами
	List<String> networknamelist = new ArrayList<String>();//Список названий сетей для setAdapter
	/**
	 * Spinner position from the last applied filter, restored when the dialog is opened again.
	 */
	int spinnerSelectedPos = 0;
	
	public ContragentsActivity getActivity() {
		return this;
	}
	
	/**
	 * Builds a new task on every call and passes the search text, filters and sort column as they
	 * are at that moment. Callers therefore update those fields before calling.
	 */
	public void launchAsyncSearch() {
		AsyncContragentsSearch search = new AsyncContragentsSearch(context, this,searchCondition,filters,sortField);
		search.execute(currentPositionFrom, currentPositionTo);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		currentPage = (TextView)findViewById(R.id.currentPage);

		Button next = (Button)findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moves forward one page, for example from 0..50 to 50..100.
				currentPositionFrom += increment;
				currentPositionTo = currentPositionFrom + increment;
				launchAsyncSearch();
			}
		});
		Button previous = (Button)findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps back one page. Stepping below 0 (for example from 0 to -50) restores
				// 0..increment, shows a start-of-list toast and skips the search.
				currentPositionFrom -= increment;
				currentPositionTo = currentPositionFrom + increment;
				if (currentPositionFrom < 0) {
					Toast.makeText(context, "Вы достигли начала списка", Toast.LENGTH_LONG).show();
					currentPositionFrom = 0;
					currentPositionTo = increment;
					return;
				}
				else {
					launchAsyncSearch();
				}
			}
		});
		
		TextView sortByContragent = (TextView) findViewById(R.id.sortByContragents);
		sortByContragent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggle: a second click on the active label clears sorting. Otherwise the list
				// sorts by contragent_name, this label turns red and the debt label turns black.
				if (sortType == SORT_BY_CONTRAGENT) {
					((TextView) v).setTextColor(Color.BLACK);
					sortField = null;
					sortType = SORT_DISABLED;
				}
				else {
					((TextView) v).setTextColor(Color.RED);
					((TextView)findViewById(R.id.sortByDebt)).setTextColor(Color.BLACK);
					sortField = "contragent_name";
					sortType = SORT_BY_CONTRAGENT;					
				}
				// Any change of sort restarts at the first page.
				currentPositionFrom = 0;
				currentPositionTo = currentPositionFrom + increment;
				launchAsyncSearch();
			}
		});
		// Runs the handler once at start. sortType is SORT_DISABLED at that point, so the list
		// opens sorted by name with this label red, and the click starts a search of its own. The
		// debt label's listener is not set yet, but here only its text colour is changed.
		sortByContragent.callOnClick();
		TextView sortByDebt = (TextView) findViewById(R.id.sortByDebt);
		sortByDebt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same toggle as the name label, but for debt_column.
				if (sortType == SORT_BY_DEBT) {
					((TextView) v).setTextColor(Color.BLACK);
					sortField = null;
					sortType = SORT_DISABLED;
				}
				else {
					((TextView) v).setTextColor(Color.RED);					
					((TextView)findViewById(R.id.sortByContragents)).setTextColor(Color.BLACK);
					sortField = "debt_column";
					sortType = SORT_BY_DEBT;
				}
				currentPositionFrom = 0;
				currentPositionTo = currentPositionFrom + increment;
				launchAsyncSearch();
			}
		});
		// Starts a search with the state set up above.
		launchAsyncSearch();

	}
	//При сохранении параметров 
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}
	//При создании формы, особенно после переворота
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//При создании формы
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.contragents);
			lv0 = (ListView) findViewById(R.id.lvContragents);
			context = this;
			format = NumberFormat.getInstance();
			// Boolean.valueOf gives true only for the resource text "true" in any case; this flag
			// controls the Logtd toasts.
			showDebugInfo = Boolean.valueOf(context.getString(R.string.show_debug_info));
			makeActionOverflowMenuShown();
			// If the extra is missing, the default false is kept, so row taps open the card
			// instead of returning a result.
			sendResultOnClick = getIntent().getBooleanExtra(RESULT_ATTRIBUTE, sendResultOnClick);
		ActionBar aBar = getActionBar();
		if (aBar != null) {
			aBar.setHomeButtonEnabled(true);
			// The title comes from the default shared preferences key contragents, with the
			// literal shown as fallback.
			aBar.setTitle(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("contragents", "Контрагенты"));
		}
		
	}
  /**
   * Uses the same reflection on sHasPermanentMenuKey as the card activity, after logging a
   * warning; failures are only logged.
   */
  private void makeActionOverflowMenuShown() {
	    //devices with hardware menu button (e.g. Samsung Note) don't show action overflow menu
	  Log.w("ContragentsActivity", "overFlowMenu");
	    try {
	      ViewConfiguration config = ViewConfiguration.get(this);
	      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	      if(menuKeyField != null) {
	        menuKeyField.setAccessible(true);
	        menuKeyField.setBoolean(config, false);
	      }
	    } catch (Exception e) {
	      Log.d("MainActivity", e.getLocalizedMessage());
	    }
	  }

	//При изменении ориентации экрана
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Toast.makeText(context, "Screen rotated", Toast.LENGTH_LONG).show();
	}

	//При создании опций меню
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
			getMenuInflater().inflate(R.menu.contragent_menu, menu);
			MenuItem mi = menu.findItem(R.id.itemSearching);
			// The search item's action view is the SearchView, and its text events go to
			// queryListener.
			sv = (SearchView) mi.getActionView();
			sv.setOnQueryTextListener(queryListener);
			return true;
	}
	//При выборе опций меню
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.itemFilters:
			startChooseFiltersDialog();
			break;
		case R.id.itemClose:
			finish();
			break;
		case R.id.itemSearching:
			Toast.makeText(this, "onSearchItemClicked", Toast.LENGTH_SHORT).show();
			break;
		// Home closes this activity directly; every item returns true.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}




	/**
	 * Возвращает соединение с базой данных
	 */
	MyOpenHelper getHelper() {
		// The helper is obtained once, lazily, and cached. onDestroy releases it only if it was
		// obtained, so each acquire has one release.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, MyOpenHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Закрывает все функции работы с БД после закрытия формы
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	public void changeListViewData(List list) {
	
		// Keys pair by position with the view ids below. Name, UNP, debt, network and address fill
		// tvField1 to tvField5, the GUID goes to llTagged, and debt_column goes again to llOut, so
		// the debt gives both a text field and the row colour.
		final String[] keys = new String[] { 
			"contragent_name",
			"unp_column",
			"debt_column",
			"network_name",
			"fact_address",
			"contragent_guid",
			"debt_column",
      "lowercontr"
		};


    SimpleAdapter listViewAdapter = new SimpleAdapter(this, list, R.layout.contragents_row,keys, 
    		new int[] {
    			R.id.tvField1, 
    			R.id.tvField2, 
    			R.id.tvField3, 
    			R.id.tvField4,
    			R.id.tvField5, 
    			R.id.llTagged, 
    			R.id.llOut});
    // The binder handles llTagged and llOut itself; every other view gets SimpleAdapter's default
    // text binding.
    listViewAdapter.setViewBinder(myListBinder);
    // Each call puts in a new adapter and replaces the old one, so the list shows only the latest
    // page. The click listener is picked from sendResultOnClick each time.
    lv0.setAdapter(listViewAdapter);
    //Если обработка короткого нажатия по стандартному сценарию (открытие карточки)
    if (!sendResultOnClick) {
	    lv0.setOnItemClickListener(onLvClick);
    }
    //Если обработка по поиску контрагента
    else {
    	lv0.setOnItemClickListener(onLvClick2);
    }
	}

	/**
	 * Запускает форму карточки контрагента, передавая выбранный контрагент
	 * @param contrGuid
	 */
	void startContragentCardActivity(String contrGuid) {
		// ContragentCardActivity reads the GUID back under choosen_contragent_guid.
		Intent intent = new Intent(this, ContragentCardActivity.class);
		intent.putExtra("choosen_contragent_guid", contrGuid);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	
	void startChooseFiltersDialog() {
		//Создается представление диалога по нашему макету
		View filtersDialogView = getLayoutInflater().inflate(R.layout.dialog_filters, null);
		//Создается диалог
		final Dialog filtersDialog = new Dialog(this);
		filtersDialog.setTitle(R.string.title_filters);
		//К диалогу прикрепляется представление
		filtersDialog.setContentView(filtersDialogView);
		filtersDialog.setCancelable(true);
		//Выставление значений фильтров по уже выставлененным фильтрам
		final CheckBox chb1 = (CheckBox) filtersDialogView.findViewById(R.id.chbFilter1);
		final CheckBox chb2 = (CheckBox) filtersDialogView.findViewById(R.id.chbFilter2);
		final CheckBox chb3 = (CheckBox) filtersDialogView.findViewById(R.id.chbFilter3);
		final Spinner spinner = (Spinner) filtersDialogView.findViewById(R.id.spnNetworks);
		// The checkboxes start from the current filters, so a reopened dialog shows what is
		// applied.
		chb1.setChecked(filters.onlyDebters);
		chb2.setChecked(filters.onlyStopList);
		chb3.setChecked(filters.onlyNet);
		// The spinner's visibility changes only when the third checkbox is clicked.
		chb3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
					if (chb3.isChecked()) {
						spinner.setVisibility(View.VISIBLE);
					}
					else {
						spinner.setVisibility(View.INVISIBLE);
					}
			}
		});
		//Получение списка сетей
		try {
			// Loads the distinct networks that have a GUID. networknamelist is refilled in the
			// same order, so one spinner position indexes both lists. On SQLException only the
			// stack trace is printed, and networklist keeps its previous value.
			Dao<NetworkInfo, Integer> dao = getHelper().getNetworkInfoDao();
			QueryBuilder<NetworkInfo,Integer> builder = dao.queryBuilder();
			PreparedQuery<NetworkInfo> prepquery = builder.selectColumns("network_name","network_guid").
					distinct().where().isNotNull("network_guid").prepare();
			networklist = dao.query(prepquery);
			networknamelist.clear();
			for (NetworkInfo info : networklist) {
				networknamelist.add(info.getNetworkName());
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		//Втыкаем в spinner фильтра список сетей
		ArrayAdapter<String> netAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, networknamelist);
		spinner.setAdapter(netAdapter1);
		spinner.setSelection(spinnerSelectedPos);
		Button btnChFilters = (Button) filtersDialogView.findViewById(R.id.btnChangeFilters);
		btnChFilters.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				filters.onlyDebters = chb1.isChecked();
				filters.onlyStopList = chb2.isChecked();
				filters.onlyNet = chb3.isChecked();
				// The network GUID, which the search filters on, is read from the selected spinner
				// row only when the network filter is on and a row is selected; otherwise it keeps
				// its last value.
				if (filters.onlyNet && spinner.getSelectedItem() != null) {
					filters.net = networklist.get(spinner.getSelectedItemPosition()).dbNetworkId;
					NetworkInfo netinfo = networklist.get(spinner.getSelectedItemPosition());
					String networkName = netinfo.getNetworkName();
					filterNetworkGuid = netinfo.getNetworkGuid();
					Logtd(networkName + " " + filterNetworkGuid);
				}
				// Applying always restarts at the first page before searching; the dialog closes
				// after that.
				currentPositionFrom = 0;
				currentPositionTo = currentPositionFrom + increment;
				launchAsyncSearch();
				spinnerSelectedPos = spinner.getSelectedItemPosition();																							//Запоминаем состояние спиннера
				Logtd(filters.toString());
				filtersDialog.dismiss();
			}
		});
		Button btnCancelFilters = (Button) filtersDialogView.findViewById(R.id.btnCancelFilters);
		btnCancelFilters.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel leaves the filters unchanged.
				Logtd(filters.toString());
				filtersDialog.dismiss();
			}
		});
		//Показываем диалог на экране
		filtersDialog.show();
	}
	
  /**
   * Shows a short toast, only when a context exists; Logtd adds the debug-flag
   * check.
   */
  void Logt(String message) {
    if (context !=null) {
      Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
    }
  }
  
  void Logtd(String message) {
    if (showDebugInfo) {
      Logt(message);
    }
  }

	/**
	 * Класс содержащий выбранные фильтры
	 */
	public static class Filters {
		public boolean onlyDebters = false;
		public boolean onlyStopList = false;
		public boolean onlyNet = false;
		public int net;
		public Filters() {
			super();
		}
		/**
		 * Reports the three flags in order and leaves out net.
		 */
		@Override
		public String toString() {
			return "" + onlyDebters + " " + onlyStopList + " " + onlyNet;
		}
	}
	
	//Обработчики событий - коротких кликов
	/**
	 * Класс обработчика события - короткое нажатие на контрагента на форме Контрагенты
	 */
	class OnLvContragentsListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v,
                int position, long itemId) 
        {
            // The GUID is the tag that MyListBinder stored on the row's llTagged view.
            LinearLayout ll = (LinearLayout) v.findViewById(R.id.llTagged);
            String contrGuid = (String) ll.getTag(R.id.tagGuid); 
            startContragentCardActivity(contrGuid);
            Logtd("In OnItemClick "+contrGuid);
        }
	}
	/**
	 * Класс обработчика события - короткое нажатие на контрагента на форме Контрагенты, при выборе определенного контрагента
	 */
  class OnLvContragentsClose implements AdapterView.OnItemClickListener {
      
      @Override
      public void onItemClick(AdapterView<?> parent, View v,
              int position, long itemId) 
      {
          // Pick mode: returns the row's GUID to the caller under RESULT_ATTRIBUTE with RESULT_OK,
          // then closes.
          View ll = v.findViewById(R.id.llTagged);
          String id = (String) ll.getTag(R.id.tagGuid); 
          Log.w("ContragentsActivity","OnItemClicked "+id);
          Intent output = new Intent();
          output.putExtra(RESULT_ATTRIBUTE,id);
          setResult(RESULT_OK, output);
          finish();
      }
}
	/**
	 * Класс для обработки ввода пользователя в поисковом меню
	 */
	class MyQueryListener implements SearchView.OnQueryTextListener {
		@Override
		public boolean onQueryTextChange(String queryText) {
			//Если стерли все в строке, устанавливаем пустой запрос и перезапускаем поиск
			if ("".equals(queryText)) {
				// Clearing the query drops the search condition and reloads from the first page;
				// other edits have no effect until submit.
				searchCondition = null;
				currentPositionFrom = 0;
				currentPositionTo = currentPositionFrom + increment;
				launchAsyncSearch();
			}
			// Returning false leaves the SearchView's default handling in place.
			return false;
		}
		
		@Override
		public boolean onQueryTextSubmit(String queryText) {
			// The submitted text becomes the search condition, and the search restarts at the
			// first page.
			searchCondition = queryText;
			currentPositionFrom = 0;
			currentPositionTo = currentPositionFrom + increment;
			launchAsyncSearch();
			return false;
		}
		
	}

  class MyListBinder implements SimpleAdapter.ViewBinder {                  //Класс для реализации байндинга полей ListView
  
      @Override
      public boolean setViewValue(View view, Object data,
              String textRepresentation)
      {
          // true tells SimpleAdapter the view was bound here; the default branch returns false so
          // the adapter binds the text itself.
          boolean translated = true;
          switch (view.getId()) {
          //Сохраняем GUID контрагента в тег
          case R.id.llTagged: 
          {
              LinearLayout ll2 = (LinearLayout) view;
              String guid = (String) data;
              // Stored under R.id.tagGuid, where both click listeners read it.
              ll2.setTag(R.id.tagGuid, guid);
              break;
          }
          //Красим фон строки в зависимости от наличия долга
          case R.id.llOut: 
          {
              LinearLayout ll = (LinearLayout) view;
              String debtStr = (String) data;
              // The debt text is parsed as a double: "12.5" gives the first background, while "0"
              // or "-3" give the second. Text that does not parse throws NumberFormatException.
              if (Double.valueOf(debtStr)>0) {
                  ll.setBackgroundColor(Color.rgb(198, 198, 79));
              }
              else {
                  ll.setBackgroundColor(Color.rgb(185, 216, 169));
              }
              break;
          }
          default:
              translated = false;
              break;
          }
          return translated;
      }
    
  }
}
