/*
 * Finds non-template surveys whose date lies between the filter's start and end, on a background
 * thread. It gives the activity one map per survey for its list. Each map carries the date, the
 * template flag, the id and whether the survey was sent to the server.
 */
package com.syridex.mobixapp.async;

import android.content.Context;
import android.os.AsyncTask;

import com.syridex.mobixapp.SurveysListActivity;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.Survey;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AsyncSurveysSearch extends AsyncTask<Integer, Void, List<HashMap<String, Serializable>>> {

    private final SurveysListActivity.FilterSurveys filter;
    private MyOpenHelper databaseHelper = null;
    private final Context context;
    private final SurveysListActivity activity;

    public AsyncSurveysSearch(Context context, SurveysListActivity activity, SurveysListActivity.FilterSurveys filter) {
	this.context = context;
	this.activity = activity;
	this.filter = filter;
    }

    @Override
    protected List<HashMap<String, Serializable>> doInBackground(Integer... params) {
	try {
	    // Both bounds are always applied, inclusive, and template surveys are excluded. Unlike the
	    // orders search, there is no open-ended date case.
	    List<Survey> listSurveys = getHelper().getSurveyDao().queryBuilder().where()
		    .between("date", filter.chosenDateStart, filter.chosenDateEnd).and().eq("template", false).query();
	    List<HashMap<String, Serializable>> list = new ArrayList<HashMap<String, Serializable>>();
	    for (Survey survey : listSurveys) {
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();
		// A null date is replaced by a fixed placeholder text, so the "date" value may be either a
		// Date or a String.
		if (survey.getDate() == null) {
		    map.put("date", "нет даты");
		} else {
		    map.put("date", survey.getDate());
		}
		map.put("template", survey.isTemplate());
		map.put("id", survey.dbSurveyId);
		map.put("sentToServer", survey.isSentToServer());
		list.add(map);
	    }
	    return list;
	} catch (SQLException e) {
	    e.printStackTrace();
	}

	// After an SQLException, null is returned and passed unchanged to fillInLv.
	return null;
    }

    @Override
    protected void onPostExecute(List<HashMap<String, Serializable>> result) {
	activity.fillInLv(result);
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    private MyOpenHelper getHelper() {
	if (databaseHelper == null) {
	    databaseHelper = OpenHelperManager.getHelper(context, MyOpenHelper.class);
	}
	return databaseHelper;
    }
}
