/*
 * Shows three totals for the goods of the hosting OrderActivity: amount, packages and weight, each
 * with two decimals. Weight needs the stored good, which is looked up through a lazily obtained
 * ORMLite helper that onDestroy releases again.
 */
package com.syridex.mobixapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.SingleGood;
import com.syridex.mobixapp.data.SoldGood;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class FragmentOrderTotal extends Fragment {
    OrderActivity activity;
    View view;
    MyOpenHelper databaseHelper = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_order_total, container, false);
        activity = (OrderActivity) getActivity();
        // Totals are computed only here, so they reflect activity.goods at the time the view is
        // created.
        setRetainInstance(true);
        TextView viewAmountOverall = (TextView) view.findViewById(R.id.amountOverall);
        TextView viewAmountPackages = (TextView) view.findViewById(R.id.amountPackages);
        TextView viewOverallWeight = (TextView) view.findViewById(R.id.overallWeight);
        double amountOverall = 0;
        double amountPackages = 0;
        double overallWeight = 0;
        for (SoldGood soldGood : activity.goods) {
            amountOverall += soldGood.amount;
            amountPackages += soldGood.amountPackages;
            try {
                SingleGood good = getHelper().getGoodDao().queryForId(soldGood.goodId);
                // A good no longer stored adds no weight.
                double weightSingleGood = good != null ? good.getWeight() : 0;
                // Weight counts per package: 3 packages of a good weighing 1.5 and 2 of one
                // weighing 0.5 give 4.5 + 1.0 = 5.5, shown as 5.50; a failed query only skips that
                // good's weight.
                overallWeight += weightSingleGood * soldGood.amountPackages;
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        // String.format uses the default locale, so the decimal separator follows the device.
        viewAmountOverall.setText(String.format("%.2f", amountOverall));
        viewAmountPackages.setText(String.format("%.2f", amountPackages));
        viewOverallWeight.setText(String.format("%.2f", overallWeight));


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a helper that getHelper actually obtained is released, keeping the
        // OpenHelperManager count balanced.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    MyOpenHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(activity.getApplicationContext(), MyOpenHelper.class);
        }
        return databaseHelper;
    }
}
