/*
 * Shows the details of one good, loaded by the int "goodID" argument, in fixed text views:
 * article, title, amount, unit weight, country, unit, barcode and package figures. newInstance
 * stores two strings under the ARG_PARAM1 and ARG_PARAM2 keys. onCreateView reads only "goodID".
 * onButtonPressed forwards a URI to mListener when one is present, and onDetach clears it. The
 * database helper is fetched lazily and released in onDestroy.
 */
package com.syridex.mobixapp;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.SingleGood;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class FragmentGoodMain extends Fragment {
   
    /**
     * Bundle keys used by newInstance.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * onButtonPressed calls it only when non-null, and onDetach resets it to null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Null until getHelper first runs, and cleared again in onDestroy after release.
     */
    MyOpenHelper databaseHelper = null;
    /**
     * The framework needs a public no-argument constructor to recreate the fragment. Parameters
     * are passed through setArguments instead.
     */
    public FragmentGoodMain() {
     
    }

   //creates the fragment with parameters
    public static FragmentGoodMain newInstance(String param1, String param2) {
        FragmentGoodMain fragment = new FragmentGoodMain();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The arguments bundle is kept by the framework and is available through getArguments
        // after recreation.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Override
	//override, returns view that has been created
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View fragmentView = inflater.inflate(R.layout.fragment_good_main, null);
    	// A value of 0 skips the lookup, leaving every text view as the layout defines it.
    	int id = getArguments().getInt("goodID");
		if (id != 0)
			try {
					// On a database error the remaining fields are not filled, because the
					// exception jumps past them.
					SingleGood good = getHelper().getGoodDao().queryForId(id);
					((TextView)fragmentView.findViewById(R.id.goodArticle)).setText(good.getArticle());
					((TextView)fragmentView.findViewById(R.id.goodTitle)).setText(good.getTitle());
					((TextView)fragmentView.findViewById(R.id.goodAmount)).setText(String.valueOf(good.getAmount()) );
					((TextView)fragmentView.findViewById(R.id.goodWeight)).setText(String.valueOf(String.format("%.2f", good.getAmountInPackage() > 0 ? good.getWeight() / good.getAmountInPackage() : good.getWeight())));
					((TextView)fragmentView.findViewById(R.id.goodCountry)).setText(good.getCountry());
					((TextView)fragmentView.findViewById(R.id.goodUnit)).setText(good.getUnit());
					((TextView)fragmentView.findViewById(R.id.barcode2)).setText(good.getBarcode());
					((TextView)fragmentView.findViewById(R.id.amountInPackage)).setText(String.valueOf(good.getAmountInPackage()));
					((TextView)fragmentView.findViewById(R.id.amountPackages)).setText(String.valueOf(good.getAmountPackages()));
					((TextView)fragmentView.findViewById(R.id.package_weight)).setText(String.valueOf(good.getWeight()));
					
				} catch (SQLException e) { e.printStackTrace();	}
		
		
		return fragmentView;
	}

    //p - passes uri to the interaction listener
    public void onButtonPressed(Uri uri) {
        // Without a listener the URI is dropped.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
       
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener so the fragment no longer refers to it after detaching.
        mListener = null;
    }

    /**
     * A receiver of URIs that onButtonPressed forwards from this fragment.
     */
    public interface OnFragmentInteractionListener {
        //receives URI passed from the fragment
        public void onFragmentInteraction(Uri uri);
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only a helper that getHelper actually obtained.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    //p - returns database helper entity 
  	MyOpenHelper getHelper() {
  		if (databaseHelper == null) {
  			// Uses the activity's application context, so it needs the fragment to be attached.
  			databaseHelper =
  					OpenHelperManager.getHelper(getActivity().getApplicationContext(), MyOpenHelper.class);
  		}
  		return databaseHelper;
  	}
    
}
