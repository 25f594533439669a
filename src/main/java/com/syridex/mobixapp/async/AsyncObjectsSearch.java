package com.syridex.mobixapp.async;

import android.content.Context;
import android.os.AsyncTask;

import com.syridex.mobixapp.ObjectsActivity;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.TradePoint;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the trade points of the contragent whose GUID is params[0], with an optional start
 * position in params[1] for paging in steps of 50.
 */
public class AsyncObjectsSearch extends AsyncTask<String, Void, List> {

	private final Context context;
	private final ObjectsActivity activity;
	private String searchCondition = null;

	private int currentPositionFrom = 0, currentPositionTo = 50;

	private MyOpenHelper databaseHelper = null;

	public AsyncObjectsSearch(Context context, ObjectsActivity activity) {//TODO offline работоспобность
		this.context = context;
		this.activity = activity;
	}

	@Override
	protected List doInBackground(String... params) {
		//TOdo сделать запрос по группе params!!!!!!!!!!!!
		List qList = null;
		try {
			List<TradePoint> listObjects = getHelper().getTradingPointDao()
					.queryBuilder().query();
			qList = new ArrayList();
			boolean plug = false;

			for (TradePoint i : listObjects) {
				// Every trade point is loaded and filtered in memory by the contragent's GUID;
				// points with no contragent are skipped.
				if (i.contrDet != null && i.contrDet.getContragentGuid().equals(params[0])) {
					HashMap<String, Serializable> grMap = new HashMap<String, Serializable>();
					grMap.put("code", i.getCode());
					grMap.put("title", i.getName());
					grMap.put("id", i.dbPointId);

					qList.add(grMap);
					plug = true;
				}
			}
			// When there are no points a single placeholder row is added, so the list is never
			// empty.
			if (!plug) {
				HashMap<String, Serializable> grMap = new HashMap<String, Serializable>();
				grMap.put("title", "У этого контрагента нет объектов");
				qList.add(grMap);
			}
			if (params.length == 2) {// сейчас будет пагинация
				currentPositionFrom = Integer.parseInt(params[1]);
				if (currentPositionFrom < 0) {
					currentPositionFrom = 0;
				}
				// A start at or past the end moves to the start of the last page; for example a
				// start of 150 with 55 rows becomes 50, and a start of 1 with one row becomes 0.
				if (currentPositionFrom >= qList.size()) {
					currentPositionFrom = (qList.size() - 1) / 50 * 50;
				}

				currentPositionTo = currentPositionFrom
						+ 50;

				if (currentPositionTo >= qList.size()) {
					currentPositionTo = qList.size();

				}

				// The range label is a view, so it is set on the UI thread instead of this
				// background thread, together with the activity's offset for the next click.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						activity.currentPositionFrom = currentPositionFrom;

						activity.elems.setText("Элементы с "
								+ currentPositionFrom + " по "
								+ currentPositionTo);

					}
				});
				qList = qList.subList(currentPositionFrom, currentPositionTo);

			}

		} catch (SQLException e) {
			e.printStackTrace();
			qList = new ArrayList<HashMap<String, Serializable>>();
		}

		return qList;
	}

	@Override
	protected void onPostExecute(List result) {
		activity.fillInLv(result);

		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	private MyOpenHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(context,
					MyOpenHelper.class);
		}
		return databaseHelper;
	}

}
