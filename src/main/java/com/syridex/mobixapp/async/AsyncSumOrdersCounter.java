/*
 * Totals today's sales on a background thread and writes the amount into a TextView. It builds
 * today's bounds from the device clock and loads the orders dated between them. It then sums price
 * times amount over every sold good of those orders. The total is formatted with two decimals in
 * the default locale and set on the UI thread in onPostExecute.
 */
package com.syridex.mobixapp.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.syridex.mobixapp.R;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.Order;
import com.syridex.mobixapp.data.SoldGood;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class AsyncSumOrdersCounter extends AsyncTask<Void, Void, Double> {

    private MyOpenHelper databaseHelper = null;
    private final Context context;
    private final TextView textView;

    /**
     * Changes the given calendar in place. False moves it to 00:00:00.000 and true moves it to
     * 23:59:59 of the same day; the method returns that instant. The caller passes two separate
     * Calendar instances so the end bound does not overwrite the start.
     */
    private Date getInitDate(Calendar cal, boolean endOfDay) {
	if (!endOfDay) {
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	} else {
	    cal.set(Calendar.HOUR_OF_DAY, 23);
	    cal.set(Calendar.MINUTE, 59);
	    cal.set(Calendar.SECOND, 59);
	}
	return cal.getTime();
    }

    @Override
    protected Double doInBackground(Void... params) {
	// Stays 0 when no orders match or a query fails, so the label then shows 0.00.
	double sum = 0;
	Calendar calendarStart = Calendar.getInstance();
	Calendar calendarEnd = Calendar.getInstance();
	Date chosenDateStart = getInitDate(calendarStart, false);
	Date chosenDateEnd = getInitDate(calendarEnd, true);
	try {
	    PreparedQuery<Order> query = getHelper().getOrderDao().queryBuilder().where()
			.between("date", chosenDateStart, chosenDateEnd).prepare();
	    Collection<Order> listOrders = getHelper().getOrderDao().query(query);
	    if (listOrders != null) {
		for (Order order : listOrders) {
		    for (SoldGood soldGood : order.getSoldGood()) {
			// For example, a good priced 2.50 with amount 4 adds 10.0 to the sum.
			sum += soldGood.getPrice() * soldGood.amount;
		    }
		}
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	}
	return sum;
    }

    @Override
    public void onPostExecute(Double result) {
	this.textView.setText(context.getString(R.string.sumOrders) + String.format(Locale.getDefault(), " %.2f", result) + " BYN");
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    public AsyncSumOrdersCounter(Context context, TextView textView) {
	this.context = context;
	this.textView = textView;
    }

    private MyOpenHelper getHelper() {
	if (databaseHelper == null) {
	    databaseHelper = OpenHelperManager.getHelper(context, MyOpenHelper.class);
	}
	return databaseHelper;
    }
}
