/*
 * Builds a new route in two tabs, a date tab and a points tab, around one RouteSet and a date
 * string held by the activity, then stores them. The tab buttons call onClick, which swaps the
 * matching fragment into the container and marks that button active. The create button stores the
 * set and each of its points through the ORMLite helper. It does so only when the set has points
 * and no stored route has the same date. Leaving with points in the set asks for confirmation. The
 * database helper is taken lazily and released in onDestroy.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.RoutePoint;
import com.syridex.mobixapp.data.RouteSet;
import com.syridex.mobixapp.data.TradePoint;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreateRouteActivity extends Activity {
    /**
     * Both fragments are made once and reused, so switching tabs swaps the same instances back in
     * rather than making new ones.
     */
    Fragment fragmentDate  = new FragmentRouteDate();
    Fragment fragmentPoints = new FragmentRoutePoints();
    RouteSet routeSet = new RouteSet();
    /**
     * Chosen day as text that must be in "dd.MM.yyyy" form: dateChecker compares it in that
     * format, and the create step puts it before each point's time.
     */
    String date;
    MyOpenHelper databaseHelper = null;

    final static int NEW_POINT = 0;
    final static int EDIT_POINT = 1;
    /**
     * Key under which CreateRoutePointActivity puts the finished point in its result bundle.
     */
    final static String NEW_POINT_SERIALIZED = "new_point_serialized";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_route);

        ActionBar aBar = getActionBar();
        if (aBar != null) {
            aBar.setHomeButtonEnabled(true);
            aBar.setTitle("Создание маршрута");
        }

        // Passing the date button through onClick opens the date tab and marks that button active,
        // as a tap would.
        onClick(findViewById(R.id.buttonFragmentDate));

        // onBackPressed and the create step call size() on this list, so it must never be null.
        if (routeSet.getRoutePoints() == null)
            routeSet.setrPoints(new ArrayList<RoutePoint>());
    }

    private void startDateFragment() {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.fragmentRoute, fragmentDate);
        trans.commit();
    }

    private void startPointsFragment() {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.fragmentRoute, fragmentPoints);
        trans.commit();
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
        // Confirmation is asked only when the set holds points; an empty set closes at once.
        if (routeSet.getRoutePoints().size() != 0) {
            new AlertDialog.Builder(this)
                    .setTitle("Выйти из создания маршрута")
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
            case (R.id.buttonFragmentDate):
                // Both tab buttons are cleared first so only the tapped one ends up active.
                deactivateButtons();
                v.setActivated(true);
                startDateFragment();
                break;
            case (R.id.buttonFragmentPoints):
                deactivateButtons();
                v.setActivated(true);
                startPointsFragment();
                break;
            case (R.id.buttonCreateRoute):
                if ((routeSet.getRoutePoints().size()>0) && (dateChecker(date))) {
                    // One transaction holds the route set and its points, so a failure stores
                    // nothing and the date stays free for another try.
                    getHelper().getWritableDatabase().beginTransaction();
                    try {
                        // The set row is created before any point, so it exists when each point
                        // links to it through setParent.
                        getHelper().getRouteSetDao().create(routeSet);
                        for (RoutePoint point : routeSet.getRoutePoints()) {
                            //add full date to time-only from points
                            point.setDateTime(date + " " + point.getDateTimeWithoutParse() + ":00");
                            point.setParent(routeSet);
                            // The contragent is looked up by the point's GUID; when no row
                            // matches, an empty ContragentDetails row is created and linked
                            // instead.
                            PreparedQuery<ContragentDetails> prepQuery = getHelper().getContragentDao().queryBuilder().where().eq("contragent_guid", point.getContragentGuid()).prepare();
                            ContragentDetails contragent = getHelper().getContragentDao().queryForFirst(prepQuery);
                            if (contragent == null) {
                                contragent = new ContragentDetails();
                                getHelper().getContragentDao().create(contragent);
                            }
                            // Same pattern for the trade point, matched on tradepoint_guid against
                            // the point's object GUID.
                            PreparedQuery<TradePoint> prepQueryTradePoint = getHelper().getTradingPointDao().queryBuilder().where().eq("tradepoint_guid", point.getObjectGUID()).prepare();
                            TradePoint tradePoint = getHelper().getTradingPointDao().queryForFirst(prepQueryTradePoint);

                            if (tradePoint == null) {
                                tradePoint = new TradePoint();
                                getHelper().getTradingPointDao().create(tradePoint);
                            }
                            point.setTradePoint(tradePoint);
                            point.setContragentDetails(contragent);
                            getHelper().getRoutePointDao().create(point);
                        }
                        getHelper().getWritableDatabase().setTransactionSuccessful();
                        // Result and finish come only after all rows are written and the
                        // transaction is marked successful.
                        setResult(RESULT_OK);
                        finish();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // The points get their time-only text back, so another try adds the date
                        // once.
                        for (RoutePoint point : routeSet.getRoutePoints())
                            point.setDateTime(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(point.getDateTimeParsed()));
                        Toast.makeText(this, "Не удалось сохранить маршрут", Toast.LENGTH_LONG).show();
                    } finally {
                        getHelper().getWritableDatabase().endTransaction();
                    }
                }
                else {
                    // With points missing but the date free the points message shows; when the
                    // date is taken the date message shows whatever the point count.
                    if (dateChecker(date))
                        Toast.makeText(this, "Не выбраны точки маршрута", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, "На выбранную дату уже существует маршрут", Toast.LENGTH_LONG).show();
                }
        }
    }

    /**
     * Returns false when any stored route set, formatted as dd.MM.yyyy, equals the given text, so
     * a set stored at any hour of a day matches that day's string. It loads every set to check. A
     * query error leaves the result true.
     */
    private boolean dateChecker(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        try {
            List<RouteSet> list = getHelper().getRouteSetDao().queryForAll();
            for (RouteSet routeSetItem : list) {
                String routeDateStr = formatter.format(routeSetItem.getRoutesetDateTime());
                if (routeDateStr.equals(date)) return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void deactivateButtons() {
        findViewById(R.id.buttonFragmentDate).setActivated(false);
        findViewById(R.id.buttonFragmentPoints).setActivated(false);
    }

    MyOpenHelper getHelper() {
        // The helper is fetched on first use and kept; onDestroy releases it and nulls the field.
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(getApplicationContext(), MyOpenHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released only if getHelper ran, so each acquire is matched by one release.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
