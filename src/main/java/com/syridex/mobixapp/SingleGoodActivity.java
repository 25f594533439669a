/*
 * Shows a product card whose body is one of three fragments (main, prices or amounts), chosen by
 * three buttons. The product id comes from the launching intent's "goodID" extra and defaults to
 * 0. setFragment passes that id to the fragment in an arguments bundle under the same key, then
 * replaces the container's content. Each button marks itself activated, clears the other two and
 * installs a new fragment instance.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class SingleGoodActivity extends Activity
{

	/**
	 * The main fragment is shown first, matching the main button being activated in onCreate.
	 */
	Fragment fragment = new FragmentGoodMain();

	int id = 0;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_single_good );

		// Enable the home button in the action bar.
		ActionBar aBar = getActionBar();
		if ( aBar != null )
		{
			aBar.setHomeButtonEnabled( true );
			aBar.setTitle( "Карточка товара" );
		}
		
		Bundle extras = getIntent().getExtras();

		if ( extras != null )
		{
			id = extras.getInt( "goodID" );
		}

		setFragment();

		final Button prices = ( Button ) findViewById( R.id.buttonFragmentPrices );
		final Button main = ( Button ) findViewById( R.id.buttonFragmentMain );
		final Button amounts = ( Button ) findViewById( R.id.buttonFragmentAmounts );
		
		main.setActivated( true );
		
		prices.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				prices.setActivated( true );
				main.setActivated( false );
				amounts.setActivated( false );
				fragment = new FragmentGoodPrices();
				setFragment();
			}
		} );

		main.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				main.setActivated( true );
				prices.setActivated( false );
				amounts.setActivated( false );
				fragment = new FragmentGoodMain();
				setFragment();
			}
		} );

		amounts.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				main.setActivated( false );
				prices.setActivated( false );
				amounts.setActivated( true );
				fragment = new FragmentGoodAmounts();
				setFragment();
			}
		} );
	}

	/**
	 * Only the home button is handled, by finishing the activity; every item is still reported as
	 * handled.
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
		}
		return true;
	}

	/**
	 * Arguments are attached before the transaction adds the fragment; each button supplies a new
	 * instance, so every call configures a fragment that is not yet shown.
	 */
	void setFragment()
	{
		Bundle args = new Bundle();
		args.putInt( "goodID", id );
		fragment.setArguments( args );

		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace( R.id.mainGoodFragment, fragment );
		trans.commit();
	}
}
