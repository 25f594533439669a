/*
 * Lists the points of the route being built in CreateRouteActivity and keeps them in step with
 * activity.routeSet's point collection, matched by position. New points are created and existing
 * ones edited in CreateRoutePointActivity, which receives the times already in use and returns a
 * serialized RoutePoint to onActivityResult. Each row shows the contragent and trade point names,
 * looked up through an ORMLite helper, and the time, and showInList rebuilds the adapter after
 * every change. Row positions are kept in idInLV and bound as a view tag, which the delete and
 * edit handlers read.
 */
package com.syridex.mobixapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.RoutePoint;
import com.syridex.mobixapp.data.TradePoint;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FragmentRoutePoints extends Fragment {

    /**
     * Row maps in the same order as the route's points; idInLV is each map's position.
     */
    List<HashMap<String, Serializable>> list = new ArrayList<>();
    View mainView;
    CreateRouteActivity activity;
    MyListBinder myListBinder = new MyListBinder();
    OnLvItemClicked onLvClick = new OnLvItemClicked();
    MyOpenHelper databaseHelper = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_route_points, container, false);
        // The host must be a CreateRouteActivity, whose routeSet holds the points.
        activity = (CreateRouteActivity) getActivity();

        Button newPoint = (Button) mainView.findViewById(R.id.buttonCreatePoint);
        newPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity.getApplicationContext(),
                        CreateRoutePointActivity.class);
                // The times of all existing points are passed along, read from the row maps rather
                // than from the points.
                ArrayList<String> times = new ArrayList<>();
                for (HashMap<String, Serializable> map : FragmentRoutePoints.this.list) {
                    times.add((String) map.get("time"));
                }
                intent.putExtra("times", times);
                startActivityForResult(intent, CreateRouteActivity.NEW_POINT);

            }
        });
        showInList();

        return mainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w("OrderActivity", "check result");

        switch (requestCode) {
            case CreateRouteActivity.NEW_POINT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Both cases need RESULT_OK and a non-null Intent; the point comes back under
                    // new_point_serialized.
                    RoutePoint newPoint = (RoutePoint) data.getExtras().getSerializable("new_point_serialized");
                    addItem(newPoint);
                    showInList();
                    Log.w(getClass().getName(), "point added");
                }
                break;
            case CreateRouteActivity.EDIT_POINT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    RoutePoint newPoint = (RoutePoint) data.getExtras().getSerializable("new_point_serialized");
                    // An edit also needs its position; -1 when absent means nothing is changed.
                    int pointID = data.getIntExtra("id_serialized", -1);
                    if (pointID != -1) {
                        updateItem(newPoint, pointID);
                        showInList();
                        Log.w(getClass().getName(), "point edited");
                    }
                }
                break;
        }

    }

    void showInList() {

        // Keys map by position to row views; the empty string under empty becomes the delete
        // button's text, and idInLV goes to tvFieldID, where MyListBinder turns it into a tag.
        String[] keys = new String[]{"contragent", "object", "time", "empty", "idInLV"};
        Log.w(getClass().getName(), list.size() + " items in list");

        SimpleAdapter listViewAdapter = new SimpleAdapter(getActivity().getApplicationContext(),
                list, R.layout.single_route_editable, keys, new int[]{R.id.tvFieldContragent,
                R.id.tvFieldObject, R.id.tvFieldTime, R.id.buttonDelete, R.id.tvFieldID}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                Button b = (Button) v.findViewById(R.id.buttonDelete);


                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The button and tvFieldID must share a LinearLayout parent; the tag is
                        // the row's position, and held as an int it removes by index from list.
                        int fragmentGoodId = (Integer) ((LinearLayout) view.getParent()
                        ).findViewById(R.id.tvFieldID).getTag(R.id.tagID);
                        try {
                            list.remove(fragmentGoodId);
                            Collection<RoutePoint> points = activity.routeSet.getRoutePoints();
                            // The point is found at the same position in the collection's
                            // iteration order, so this relies on that order matching the rows; an
                            // index past the end throws ArrayIndexOutOfBoundsException, a kind of
                            // IndexOutOfBoundsException, which the toast reports.
                            points.remove(points.toArray()[fragmentGoodId]);
                        } catch (IndexOutOfBoundsException e) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "Error. Item does not exist", Toast.LENGTH_SHORT).show();
                        }
                        Log.w("FragmentGood", "fragmentGoodIdRemoved " + fragmentGoodId);
                        // Renumbers the remaining rows, so 0 and 2 after deleting row 1 become 0
                        // and 1, and later tags match the shortened collection.
                        checkIndex();
                        showInList();
                    }
                });

                return v;
            }
        };
        ListView lv0 = (ListView) mainView.findViewById(R.id.lvPoints);

        // The binder must be set before rows are bound, because both click handlers read the tag
        // it sets.
        listViewAdapter.setViewBinder(myListBinder);
        lv0.setAdapter(listViewAdapter);
        lv0.setOnItemClickListener(onLvClick);


    }

    /**
     * After deleting element from list idInLV of the following elements become outdated;
     * this method fixes it; it should be called after removing one or more items
     */
    public void checkIndex() {
        for (int index = 0; index < list.size(); index++) {
            list.get(index).put("idInLV", index);
        }
    }

    void addItem(RoutePoint point) {

        // The point is added to the route first and its row appended at list.size(), so while the
        // two stay aligned both hold it at the same position.
        activity.routeSet.getRoutePoints().add(point);

        int index = list.size();

        Log.w(getClass().getName(), index + " item added");
        HashMap<String, Serializable> map = new HashMap<>();

        map.put("idInLV", index);
        map.put("contragent", getContragentName(point.getContragentGuid()));
        map.put("object", getObjectName(point.getObjectGUID()));
        map.put("visited", point.visited);
        map.put("time", point.getDateTimeWithoutParse());
        map.put("empty", "");
        list.add(index, map);

    }

    /**
     * The cast needs getRoutePoints to return an ArrayList, or a ClassCastException is thrown; the
     * row at id is replaced with a new map whose idInLV stays id.
     */
    public void updateItem(RoutePoint point, int id) {

        ((ArrayList<RoutePoint>) activity.routeSet.getRoutePoints()).set(id, point);

        HashMap<String, Serializable> map = new HashMap<>();

        map.put("idInLV", id);
        map.put("contragent", getContragentName(point.getContragentGuid()));
        map.put("object", getObjectName(point.getObjectGUID()));
        map.put("visited", point.visited);
        map.put("time", point.getDateTimeWithoutParse());
        map.put("empty", "");
        list.set(id, map);

    }

    /**
     * Looks up the first ContragentDetails row whose contragent_guid matches; a query error or no
     * match yields a fixed error text, and the one GUID compared below skips the lookup and yields
     * a fixed default text.
     */
    private String getContragentName(String guidOfContragent) {
        String name;

        if (!guidOfContragent.equals("00000000-00000000-00000000-00000000-00000000")) {
            try {
                PreparedQuery<ContragentDetails> preparedQuery = getHelper().getContragentDao().
                        queryBuilder().where().eq("contragent_guid", guidOfContragent).prepare();
                ContragentDetails contragentDetails =
                        getHelper().getContragentDao().queryForFirst(preparedQuery);
                // A lookup with no match returns null and is shown like a failed search.
                name = contragentDetails != null ? contragentDetails.getName()
                        : "Ошибка поиска контрагента";
            } catch (SQLException e) {
                e.printStackTrace();
                name = "Ошибка поиска контрагента";
            }
        } else {
            name = "Имя не задано";
        }


        return name;
    }

    private String getObjectName(String guidOfObject) {
        String name = "Имя не задано";
        // Objects use their own all-zero GUID form; the default name is kept if the lookup fails
        // or finds no row.
        if (!guidOfObject.equals("00000000-0000-0000-0000-000000000000")) {
            try {
                // Matches on the tradepoint_guid column and takes the first row's name.
                TradePoint tradePoint = getHelper().getTradingPointDao().queryBuilder().where().
                        eq("tradepoint_guid", guidOfObject).queryForFirst();
                if (tradePoint != null)
                    name = tradePoint.getName();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return name;

    }

    /**
     * Obtained lazily once; onDestroy releases it only if it was obtained.
     */
    MyOpenHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(getActivity().getApplicationContext(), MyOpenHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    class MyListBinder implements SimpleAdapter.ViewBinder {


        @Override
        public boolean setViewValue(View view, Object obj, String tr) {
            Log.w("FragmentGood", "binder " + view.getId());
            switch (view.getId()) {


                case R.id.tvFieldID:
                    // Stores the Integer from idInLV as the row's tag and returns false, so the
                    // adapter still writes the number as text.
                    int idTransfer = (int) obj;
                    view.setTag(R.id.tagID, idTransfer);
                    Log.w(getClass().getName(), "binder works" + idTransfer);
                    break;

            }
            return false;
        }
    }

    /**
     * Handler of click on listViewItem
     */
    class OnLvItemClicked implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
            Log.w("TAG", "item is clicked");
            // The tag gives the position, and the point is taken from the collection at that
            // position in iteration order.
            int fragmentGoodId = (int) view.findViewById(R.id.tvFieldID).getTag(R.id.tagID);
            RoutePoint pointToTransfer = (RoutePoint)
                    activity.routeSet.getRoutePoints().toArray()[fragmentGoodId];
            Log.w("FragmentGood", "OnItemClicked " + fragmentGoodId);
            Intent intent = new Intent(getActivity().getApplicationContext(), CreateRoutePointActivity.class);
            // The position travels as id_serialized and comes back with the edited point under
            // EDIT_POINT, where updateItem replaces that position.
            intent.putExtra("id_serialized", fragmentGoodId);
            Bundle bundle = new Bundle();

            bundle.putSerializable("editable point", pointToTransfer);
            intent.putExtras(bundle);
            ArrayList<String> times = new ArrayList<>();
            for (HashMap<String, Serializable> map : FragmentRoutePoints.this.list) {
                times.add((String) map.get("time"));
            }
            // The edited point's own time is left out of the times passed on; remove(Object) drops
            // only the first equal string, so if two points share a time one copy stays.
            times.remove(pointToTransfer.getDateTimeWithoutParse());
            intent.putExtra("times", times);


            startActivityForResult(intent, CreateRouteActivity.EDIT_POINT);
        }
    }
}
