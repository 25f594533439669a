/*
 * Shows one contragent's card as three tabs, each a fragment that gets the contragent GUID passed
 * in by the launching intent. onCreate builds the fragments and the tab buttons before it
 * activates tab 0, because setFragment and tabs.get need both to exist. Touching a tab activates
 * only that button and calls setFragment with the button's tag. setFragment swaps the fragment
 * into R.id.contrfragment only when the choice has changed.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TableRow;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ContragentCardActivity extends Activity {
	/**
	 * Copied into the arguments of each fragment under the key contragentGuid whenever that
	 * fragment is shown.
	 */
	String contrGuid = "";
	Context context = null;
	boolean showDebugInfo = false;
	ArrayList<Button>tabs=new ArrayList<Button>();
	/**
	 * Parallel arrays indexed by tab position: tab i gets title tabtitles[i] and tag tags[i], and
	 * setFragment switches on that tag string.
	 */
	int[] tabtitles = new int[]{R.string.fr1_title,R.string.fr2_title,R.string.fr3_title};
	String[] tags = new String[] {"0","1","2"};
	
	/**
	 * frag is the fragment currently shown; it starts null, so the first setFragment call always
	 * commits.
	 */
	Fragment frag1, frag2, frag3, frag;
	int currentIndex = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.contragentcard);
			context = this;
			showDebugInfo = Boolean.valueOf(context.getString(R.string.show_debug_info));
			makeActionOverflowMenuShown();
		//ссылка на guid текущего контрагента
			contrGuid = (String) getIntent().getExtras().get("choosen_contragent_guid");
		//Инициализация фрагментов
			frag1 = new Fragment1();
			frag2 = new Fragment2();
			frag3 = new Fragment3();
		//Добавление кнопок во встроенный тулбар
			addTabsToActionBar();
		//Первая вкладка активирована
			tabs.get(currentIndex).setActivated(true);
		//Отображение 1 фрагмента
			setFragment(""+currentIndex);
		
		ActionBar aBar = getActionBar();
		if (aBar != null) {
			aBar.setHomeButtonEnabled(true);
		}
		
	}
	
	  /**
	   * Sets ViewConfiguration's private sHasPermanentMenuKey to false through reflection; any
	   * failure is only logged.
	   */
	  private void makeActionOverflowMenuShown() {
		    //devices with hardware menu button (e.g. Samsung Note) don't show action overflow menu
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
	  //Сброс активации для всех вкладок
	  private void resetActivating() {
		for (Button button : tabs) {
			button.setActivated(false);
		}
	}
	//Добавляет кнопки в ActionBar
	void addTabsToActionBar() {
		View.OnTouchListener toucher = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The tab switches on ACTION_DOWN; returning true consumes every event. Touching
				// the button tagged "2" sets currentIndex to 2 and shows frag3.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					resetActivating();
					v.setActivated(true);
					String index = (String)v.getTag();
					currentIndex = Integer.valueOf(index).intValue();
					setFragment(index);
				}
				return true;
			}
		};
		TableRow toolbar = (TableRow)findViewById(R.id.myToolbar);
		// The three passes match the lengths of tabtitles and tags, and a weight of 1.0 makes the
		// buttons split the row evenly.
		for (int i = 0; i < 3; i++) {
			final Button tab = new Button(context);
			TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT,1.0f);
			tab.setLayoutParams(param);
			tab.setBackground(getResources().getDrawable(R.drawable.cust_btn_tab));
			tab.setOnTouchListener(toucher);
			tab.setText(tabtitles[i]);
			tab.setTag(tags[i]);
			toolbar.addView(tab);
			
			toolbar.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});

			tabs.add(tab);
		}
	}
	//Смена фрагмента
	void setFragment(String tag) {
		// An unknown tag, or the tag of the tab already shown, leaves frag equal to this, so
		// nothing is committed.
		Fragment currentFrag = frag;
		switch (tag) {
		case "0":
			frag = frag1;
			break;
		case "1":
			frag = frag2;
			break;
		case "2":
			frag = frag3;
			break;
		default:
			break;
		}
		if (currentFrag != frag) {
		Bundle args = new Bundle();
		args.putString("contragentGuid", contrGuid);
		frag.setArguments(args);
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.contrfragment, frag);
		trans.commit();
		}
	}

	//При создании опций меню
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.contrcard_menu, menu);
		return true;
	}
	//При выборе опций меню
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemClose:
			finish();
			break;
		// The home button is handled as a back press.
		case android.R.id.home:
			onBackPressed();
			break;
			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
