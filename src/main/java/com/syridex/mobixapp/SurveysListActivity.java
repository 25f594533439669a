/*
 * Shows the saved surveys in a list limited by a date range, and lets the user create, open or
 * delete them. Loading runs through AsyncSurveysSearch, which receives this activity and the
 * shared FilterSurveys range, while fillInLv binds a list of row maps to the list view. Each row
 * keeps its database id as a view tag set by MyListBinder, and both opening and deleting read the
 * id back from that tag. The list is reloaded by updateLv after a create, edit or delete returns
 * and after the filters change.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.syridex.mobixapp.async.AsyncSurveysSearch;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SurveysListActivity extends Activity {
    /**
     * Opened on first use by getHelper.
     */
    MyOpenHelper databaseHelper = null;
    /**
     * Request code shared by the create and open paths, so onActivityResult handles both the same
     * way.
     */
    final static int NEW_SURVEY = 1;
    MyListBinder myListBinder = new MyListBinder();
    /**
     * One listener and one binder are shared by every adapter that fillInLv builds.
     */
    OnLvItemClicked onLvClick = new OnLvItemClicked();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surveys_list);
        updateLv();
        ActionBar aBar = getActionBar();
        if (aBar != null){
            aBar.setHomeButtonEnabled (true);
            // The title comes from the "blanks" preference, falling back to the built-in text when
            // it is not set.
            aBar.setTitle(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString ("blanks", "Анкеты") );
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.surveys_menu, menu);
        MenuItem mi = menu.findItem (R.id.itemNewSurvey);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(getApplicationContext(), SurveysActivity.class);
                startActivityForResult(intent, NEW_SURVEY);
                // Returning false leaves the click unconsumed; onOptionsItemSelected has no case
                // for this item, so nothing more happens.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.itemFilters:
                startChooseFiltersDialog();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // All three known result codes only reload the list, and the send code's survey id is
            // just logged. Any other code, such as cancel, leaves the list as it is.
            case NEW_SURVEY:
                if (resultCode == RESULT_OK) {
                    updateLv();
                } else if (resultCode == CreateSurveyActivity.RESULT_SEND_TO_SERVER) {
                    int surveyID = data.getIntExtra( "Result_id", 0);
                    Log.w ("SurveyID", ""+surveyID );
                    updateLv();
                } else if (resultCode == CreateSurveyActivity.RESULT_CANCELLED_FILLING_IN) {
                    updateLv();
                }
                break;
        }
    }

    class OnLvItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView <?> parent, View view, int position, long rowId) {

            // The survey id comes from the tag MyListBinder stored on tvFieldID, not from position
            // or rowId.
            int id =  (Integer) ( view.findViewById(R.id.tvFieldID) ).getTag(R.id.tagID);
            Log.w("SurveyListActivity", "OnItemClicked " + id);

            Intent intent = new Intent(getApplicationContext(), CreateSurveyActivity.class);
            intent.putExtra("id", id);
            // A survey whose sent-to-server checkbox is checked opens read-only.
            intent.putExtra("editable", !( (CheckBox)( view.findViewById(R.id.tvFieldSentToServer) ) ).isChecked());
            startActivityForResult(intent, NEW_SURVEY);
        }
    }

    /**
     * Asks for confirmation before deleting; view is the row's delete button, passed on so
     * deleteRowFromDB can find that row's id. The negative button does nothing.
     */
    public void deleteSurveyDialog(final View view){
        new AlertDialog.Builder(this)
                .setTitle("Удалить анкету")
                .setMessage("Вы уверены, что хотите удалить анкету?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRowFromDB (view);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {  }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void updateLv () {
        AsyncSurveysSearch getter = new AsyncSurveysSearch(getApplicationContext(), this, FilterSurveys.INSTANCE);
        getter.execute();
    }

    public void deleteRowFromDB (View view) {
        // Finds the id through the button's parent layout, so the delete button and tvFieldID must
        // share that LinearLayout.
        int id = (Integer) ((LinearLayout) view.getParent()).findViewById (R.id.tvFieldID).getTag(R.id.tagID);


        try {
            getHelper().getSurveyDao().deleteById(id);

            Toast.makeText (this, "Анкета успешно удалена", Toast.LENGTH_LONG).show();

        } catch (SQLException e) {
            Toast.makeText (getApplicationContext(), "Ошибка удаления файла", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The list is reloaded whether the delete succeeded or failed.
        updateLv();

    }

    /**
     * Maps the keys date, template, sentToServer and id, in that order, onto the row views. For
     * example, a map's "id" goes to tvFieldID, where the binder stores it as a tag, while
     * sentToServer drives the checkbox through SimpleAdapter's default binding.
     */
    public void fillInLv(List<HashMap <String, Serializable>> list){

        String[] from = {"date", "template", "sentToServer", "id"};
        SimpleAdapter sAdapter = new SimpleAdapter(this, list, R.layout.survey_row, from
                , new int[] {R.id.tvFieldTitle, R.id.tvFieldTemplate, R.id.tvFieldSentToServer, R.id.tvFieldID} ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                Button buttonDelete = (Button)view.findViewById(R.id.buttonDelete);
                // The listener is set again each time a row view is built or recycled, so it
                // always acts on that row's current button.
                buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    deleteSurveyDialog (view);

                    }
                });
                // Sent surveys hide the delete button; INVISIBLE keeps its space so rows stay
                // aligned. Both branches set visibility because a recycled view may carry the
                // previous row's state.
                boolean editable = !( (CheckBox)view.findViewById(R.id.tvFieldSentToServer) ).isChecked();

                if ( !editable ) { buttonDelete.setVisibility(View.INVISIBLE); }
                else buttonDelete.setVisibility(View.VISIBLE);
                return view;
            }
        };
        ListView lvChannel = (ListView) findViewById(R.id.lvSurveys);
        lvChannel.setAdapter (sAdapter);
        sAdapter.setViewBinder(myListBinder);
        lvChannel.setOnItemClickListener(onLvClick);
    }

    class MyListBinder implements SimpleAdapter.ViewBinder{
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            boolean result = false;
            switch (view.getId()) {
                case R.id.tvFieldID:
                    view.setTag (R.id.tagID,  (Integer) data);
                    result = true;
                    break;
            }
            return result;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    MyOpenHelper getHelper(){
        if (databaseHelper == null){
            // Uses the application context rather than the activity.
            databaseHelper = OpenHelperManager.getHelper(getApplicationContext(), MyOpenHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Opens a dialog with two date pickers preset from the current filter range. Cancel keeps the
     * filters, while apply writes the new range and reloads the list.
     */
    private void startChooseFiltersDialog() {

        View filtersDialogView = getLayoutInflater().inflate(R.layout.dialog_orders_filters, null);
        final Dialog filtersDialog = new Dialog(this);
        filtersDialog.setTitle(R.string.title_filters);
        filtersDialog.setContentView(filtersDialogView);
        filtersDialog.setCancelable(true);

        filtersDialog.show();

        final DatePicker datePickerStart = (DatePicker) filtersDialogView.findViewById(R.id.dpPickerOrders);
        // The shared calendars are reused here to split the stored dates into year, month and day
        // for the pickers.
        FilterSurveys.INSTANCE.calendarStart.setTime(FilterSurveys.INSTANCE.chosenDateStart);
        int year = FilterSurveys.INSTANCE.calendarStart.get(Calendar.YEAR);
        int month = FilterSurveys.INSTANCE.calendarStart.get(Calendar.MONTH);
        int day = FilterSurveys.INSTANCE.calendarStart.get(Calendar.DAY_OF_MONTH);
        datePickerStart.updateDate(year, month, day);

        final DatePicker datePickerEnd = (DatePicker) filtersDialogView.findViewById(R.id.dpPickerOrdersEnd);
        FilterSurveys.INSTANCE.calendarEnd.setTime(FilterSurveys.INSTANCE.chosenDateEnd);
        year = FilterSurveys.INSTANCE.calendarEnd.get(Calendar.YEAR);
        month = FilterSurveys.INSTANCE.calendarEnd.get(Calendar.MONTH);
        day = FilterSurveys.INSTANCE.calendarEnd.get(Calendar.DAY_OF_MONTH);
        datePickerEnd.updateDate(year, month, day);


        Button btnCancelFilters = (Button) filtersDialogView.findViewById(R.id.btnCancelFilters);
        btnCancelFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtersDialog.dismiss();
            }
        });

        Button btnChangeFilters = (Button) filtersDialogView.findViewById(R.id.btnChangeFilters);
        btnChangeFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start is set to 00:00:00 and the end to 23:59:59 of the picked days. For
                // example, picking the 5th to the 7th gives a range from the start of the 5th to
                // the last second of the 7th.
                FilterSurveys.INSTANCE.calendarStart.set( datePickerStart.getYear(), datePickerStart.getMonth(),
                        datePickerStart.getDayOfMonth(), 0,0,0 );
                FilterSurveys.INSTANCE.chosenDateStart = FilterSurveys.INSTANCE.calendarStart.getTime();

                FilterSurveys.INSTANCE.calendarEnd.set( datePickerEnd.getYear(), datePickerEnd.getMonth(),
                        datePickerEnd.getDayOfMonth(), 23, 59, 59 );
                FilterSurveys.INSTANCE.chosenDateEnd = FilterSurveys.INSTANCE.calendarEnd.getTime();


                filtersDialog.dismiss();
                updateLv();

            }
        });

    }




    /**
     * Single shared holder of the date range; it lives as long as the process, so the filters
     * persist across reloads and new instances of this activity.
     */
    public enum FilterSurveys {
        INSTANCE;

        /**
         * Scratch calendars that also keep the last range written into them.
         */
        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();

        //так как в БД хранятся даты с временем, то для старта берем начало дня, для конца - самый конец
        public Date chosenDateStart = getInitDate(calendarStart, false);
        /**
         * The default range is the current day, from midnight to 23:59:59.
         */
        public Date chosenDateEnd = getInitDate(calendarEnd, true);

        /**
         * Changes cal's time fields in place and returns the resulting Date. The start-of-day
         * branch also zeroes milliseconds, while the end-of-day branch leaves them as they were.
         */
        public Date getInitDate(Calendar cal, boolean endOfDay){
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


    }

}
