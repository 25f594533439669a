/*
 * Edits one route point (its time, contragent and trade point) and hands it back to the calling
 * activity as a result. The caller may pass the point to edit, an index and a list of times
 * already taken. The time picker and the contragent buttons write into routePoint as the user
 * works. Choosing a contragent opens ContragentsActivity for a result, after which checkObjects
 * reloads that contragent's trade points into a spinner. The edited flag, cleared at the end of
 * onCreate, decides whether leaving asks for confirmation, and the database helper is taken lazily
 * and released in onDestroy.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.RoutePoint;
import com.syridex.mobixapp.data.TradePoint;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CreateRoutePointActivity extends Activity {

    /**
     * Request code for the contragent chooser, matched in onActivityResult.
     */
    public static final int RESULT_CONTRAGENT = 1;
    /**
     * Extra key for a point passed in for editing; without it the activity starts from a new
     * point.
     */
    public static final String EDITABLE_POINT = "editable point";
    RoutePoint routePoint = new RoutePoint();
    MyOpenHelper databaseHelper = null;
    static final String ID_SERIALIZED = "id_serialized";
    /**
     * Index passed back unchanged with the result; stays -1 when the caller sends none.
     */
    private int id = -1;
    static final String TIMES_ARRAY = "times";
    /**
     * Times of the other points as "HH:mm" text, checked by checkTime.
     */
    ArrayList<String> times;
    TimePicker timePicker;
    /**
     * Set by user actions; onBackPressed asks to confirm exit only while it is true.
     */
    boolean edited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_route_point);
        edited = false;
        boolean timeSet = false;

        // These two strings mark "no contragent" and "no trade point"; setName, checkObjects and
        // onClick compare against the same literals, so they must match exactly.
        routePoint.setContragentGuid("00000000-00000000-00000000-00000000-00000000");
        routePoint.setObjectGUID("00000000-0000-0000-0000-000000000000");


        int hour = 0;
        int minute = 0;
        ActionBar aBar = getActionBar();
        if (aBar != null) {
            aBar.setHomeButtonEnabled(true);
            aBar.setTitle("Создание точки");
        }
        timePicker = (TimePicker)findViewById(R.id.timePicker);

        Bundle extras = getIntent().getExtras();
        if ( extras != null) {
            if (extras.getSerializable(EDITABLE_POINT) != null) {
                routePoint = (RoutePoint) extras.getSerializable(EDITABLE_POINT);
                if (routePoint != null) {
                    // The picker is seeded from the stored time before its listener is attached,
                    // so this does not mark the point as edited.
                    Date date = routePoint.getDateTimeParsed();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                    timeSet = true;
                    setTime(hour, minute);
                }
            }
            id = getIntent().getIntExtra(ID_SERIALIZED, -1);
            setName(routePoint.getContragentGuid());

            if (extras.getStringArrayList(TIMES_ARRAY) != null)
                times = extras.getStringArrayList(TIMES_ARRAY);
        }

        timePicker.setIs24HourView(true);
        // Each change stores the time as zero-padded "HH:mm", e.g. hour 9 minute 5 gives "09:05";
        // CreateRouteActivity later adds the date. A clash with times is only logged here, and
        // onClick is what blocks it.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                edited = true;
                String time = "" + String.format(Locale.getDefault(), "%02d", hour) + ":" + String.format(Locale.getDefault(), "%02d", minute);
                Log.w(this.getClass().getName(), "time changed on " + time);
                routePoint.setDateTime(time);
                if (!checkTime())
                    Log.w("time", "this time already exists ");
            }
        });

         // For a new point this runs after the listener is attached, so a change to 00:00 goes
         // through the listener and writes "00:00" into the point; the edited flag it sets is
         // cleared at the end of onCreate.
         if (!timeSet)
            setTime(hour, minute);

        Button choseContragent = (Button) findViewById(R.id.buttonChooseContragent);
        choseContragent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edited = true;
                // Passing true under RESULT_ATTRIBUTE asks ContragentsActivity to return a choice;
                // the answer arrives in onActivityResult.
                Intent intent = new Intent(getApplicationContext(), ContragentsActivity.class);
                intent.putExtra(ContragentsActivity.RESULT_ATTRIBUTE, true);
                startActivityForResult(intent, RESULT_CONTRAGENT);
            }});

        Button deleteContragent = (Button) findViewById(R.id.buttonDeleteContragent);
        deleteContragent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edited = true;
                // Clearing puts the sentinel back, so setName shows the default text and onClick
                // refuses the point until a contragent is chosen again.
                routePoint.setContragentGuid("00000000-00000000-00000000-00000000-00000000");
                setName(routePoint.getContragentGuid());
            }});
        // Runs with the starting contragent, so an edited point's trade point list and selection
        // show at once.
        checkObjects();
        Log.w("edited", "setting to false");
        // Setup above may have fired the time listener; resetting here leaves only later user
        // actions counting as edits.
        edited = false;
    }

    public void setTime(int hour, int minute) {
        // setHour and setMinute exist from API 23; older versions use the older setters with the
        // same effect.
        if (Build.VERSION.SDK_INT >= 23 ) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
        else{
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    private boolean checkTime() {
        // True when no other point uses this time, e.g. with times ["09:00", "10:30"] a point at
        // "10:30" gives false.
        return !times.contains(routePoint.getDateTimeWithoutParse());
    }

    private void checkObjects() {
        try {
            // One-element array so the anonymous listener can change it; it is set just before a
            // programmatic selection so that callback is not counted as an edit.
            final boolean[] dontCountFistChangeAsEditing = new boolean[]{false};
            ContragentDetails contragent = getHelper().getContragentDao()
                    .queryBuilder()
                    .where()
                    .eq("contragent_guid", routePoint.getContragentGuid())
                    .queryForFirst();
            // Trade points are those whose parent is the contragent found above.
            final List<TradePoint> points = getHelper().getTradingPointDao()
                    .queryBuilder()
                    .where()
                    .eq("parent_contragent", contragent)
                    .query();
            Log.w(this.getClass().getName(), "amount of Trade Points is " + points.size());
            if (points.size() > 0) {
                findViewById(R.id.textObjects).setVisibility(View.VISIBLE);
                findViewById(R.id.spinnerObjects).setVisibility(View.VISIBLE);
                // Names are added in the same order as points, so a spinner position indexes
                // points directly.
                List<String> spinnerArray = new ArrayList<>();
                for (TradePoint point : points) {
                    String lineToAdd = point.getName();
                    spinnerArray.add(lineToAdd);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        this, android.R.layout.simple_spinner_item, spinnerArray);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner sItems = (Spinner) findViewById(R.id.spinnerObjects);
                sItems.setAdapter(adapter);
                sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
                                               long l) {
                        Log.w("spinner", "item chosen");
                        if (dontCountFistChangeAsEditing[0]) {
                            dontCountFistChangeAsEditing[0] = false;
                            Log.w("edited", "skipping");
                        } else {
                            edited = true;
                            Log.w("edited", "setting to true due to tradepoint change");
                        }
                        // Whatever item is picked, its GUID becomes the point's object GUID.
                        routePoint.setObjectGUID(points.get(pos).getGuid());
                        Log.w(this.getClass().getName(), "Item " + pos + " selected in Spinner " );
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        //nothing
                    }
                });
                // When the point already has a trade point, its index in the list is selected so
                // the spinner shows it.
                if (!routePoint.getObjectGUID().equals("00000000-0000-0000-0000-000000000000"))
                    for (int counter=0; counter<points.size(); counter++)
                        if (points.get(counter).getGuid().equals(routePoint.getObjectGUID())) {
                            dontCountFistChangeAsEditing[0] = true;
                            sItems.setSelection(counter);
                        }
            }
            else {
                // With no trade points the label and spinner are hidden.
                findViewById(R.id.textObjects).setVisibility(View.GONE);
                findViewById(R.id.spinnerObjects).setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (edited) {
            new AlertDialog.Builder(this)
                    .setTitle("Выйти из создания точки")
                    .setMessage("Вы уверены, что хотите выйти? Несохраненные изменения могут быть утеряны.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else
            finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.buttonCreatePoint):
                // A point is returned only when its time is free and a contragent is set;
                // otherwise a time clash is reported before a missing contragent.
                if ((checkTime()) && (!"00000000-00000000-00000000-00000000-00000000".equals(routePoint.getContragentGuid()))) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The point goes back under CreateRouteActivity's key together with the index
                    // it came with.
                    bundle.putSerializable(CreateRouteActivity.NEW_POINT_SERIALIZED, routePoint);
                    intent.putExtras(bundle);
                    intent.putExtra(ID_SERIALIZED, id);
                    setResult(RESULT_OK, intent);
                    finish();

                }
                else if (!checkTime())
                    Toast.makeText(this, "На данное время уже существует путевая точка", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, "Контрагент не указан", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w("OrderActivity", "check result");
        switch(requestCode) {
            case RESULT_CONTRAGENT:
                if (resultCode == RESULT_OK) {
                    String guid = data.getStringExtra(ContragentsActivity.RESULT_ATTRIBUTE);
                    routePoint.setContragentGuid(guid);
                    // The trade point is reset because it belonged to the previous contragent;
                    // checkObjects then loads the new one's list.
                    routePoint.setObjectGUID("00000000-0000-0000-0000-000000000000");
                    setName(routePoint.getContragentGuid());
                    checkObjects();
                }
        }
    }

    public void setName(String contragentGUID) {
        // For the sentinel the default string resource is shown and no query runs.
        if (!contragentGUID.equals("00000000-00000000-00000000-00000000-00000000")) {
            try {
                PreparedQuery<ContragentDetails> query = getHelper().getContragentDao().queryBuilder().where().eq("contragent_guid", contragentGUID).prepare();
                // A GUID with no matching row makes queryForFirst return null; an error text is
                // shown then.
                ContragentDetails contragent = getHelper().getContragentDao().queryForFirst(query);
                String good = contragent != null ? contragent.getName() : "Ошибка поиска контрагента";
                ((TextView)findViewById(R.id.chosenContragent)).setText(good);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else
            ((TextView)findViewById(R.id.chosenContragent)).setText(R.string.chosen_contragent);
    }

    MyOpenHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(getApplicationContext(), MyOpenHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
