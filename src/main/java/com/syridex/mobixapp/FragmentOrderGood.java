/*
 * Shows the goods of an order as list rows and keeps those rows in step with the hosting
 * OrderActivity's goods. Two parallel collections are matched by position: the row maps in list,
 * which feed a SimpleAdapter, and activity.goods, so a row's idInLV is also the index of its
 * SoldGood. Goods are added through GoodsActivity and edited through SingleGoodSaleActivity. Both
 * results return to onActivityResult, which updates both collections, sets flagEdited and rebuilds
 * the adapter. Every change also calls activity.updatePrice, and while activity.isBlocked the
 * chooser and delete buttons are disabled or hidden and row clicks are not handled.
 */
package com.syridex.mobixapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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
import com.syridex.mobixapp.data.SoldGood;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentOrderGood extends Fragment {

    public static final int RESULT_GOODS = 0;
    /**
     * Request codes that route a result back to this fragment's onActivityResult: this one for a
     * newly chosen good, RESULT_SINGLE_GOOD_UPDATE for an edited row.
     */
    public final static int RESULT_SINGLE_GOOD = 20;
    final static public int RESULT_SINGLE_GOOD_UPDATE = 21;
    /**
     * Extra keys read from a returned Intent: the SoldGood itself and, for an edit, its row
     * position.
     */
    final static public String SERIALIZED_GOOD = "serialized_good";
    final static public String SERIALIZED_ID = "serialized_id";
    OrderActivity activity;
    View mainView;
    SimpleAdapter listViewAdapter;
    /**
     * Row maps for the adapter, one per good, in the same order as activity.goods; the key idInLV
     * holds each map's own position.
     */
    List<HashMap<String, Serializable>> list = new ArrayList<>();
    /**
     * Guards the one-time copy of activity.goods into list; because the instance is retained,
     * onCreateView runs again after recreation and would otherwise append every good a second
     * time.
     */
    boolean firstLaunch = true;
    boolean flagEdited = false;
    MyOpenHelper databaseHelper = null;
    MyListBinder myListBinder = new MyListBinder();
    OnLvItemClicked onLvClick = new OnLvItemClicked();

    public FragmentOrderGood() {
        Log.w("Fragment", "constructor");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.w("Fragment", "onSavedInstanceState");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("Fragment", "onCreate()");

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The host must be an OrderActivity; its goods, isBlocked and fragmentClient are read
        // throughout.
        activity = (OrderActivity) getActivity();
        Log.w("FragmentGood", "onCreateView");

        mainView = inflater.inflate(R.layout.fragment_order_good, container, false);
        // Retaining the instance keeps list, firstLaunch and flagEdited when the activity is
        // recreated.
        setRetainInstance(true);

        if (firstLaunch) {
            if (activity.goods != null) {
                for (SoldGood good : activity.goods) {
                    // The single-argument updateItem appends a row without adding to
                    // activity.goods, since these goods are already there.
                    updateItem(good);
                }
            }
            firstLaunch = false;

        }
        Button choseGood = (Button) mainView.findViewById(R.id.buttonChooseGood);
        if (activity.isBlocked) {
            choseGood.setEnabled(false);
        }
        choseGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity().getApplicationContext(), GoodsActivity.class);
                // The chooser gets the stock id and contragent GUID from the client fragment;
                // starting it from the fragment delivers its result to this fragment's
                // onActivityResult.
                intent.putExtra(GoodsActivity.RESULT_ATTRIBUTE, true);
                intent.putExtra(GoodsActivity.STOCK_ATTRIBUTE,
                        activity.fragmentClient.idStock);
                intent.putExtra("contragent_guid",
                        activity.fragmentClient.contragentGUID);
                startActivityForResult(intent, RESULT_SINGLE_GOOD);
            }
        });
        createAdapter();
        return mainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w("OrderActivity", "check result");

        switch (requestCode) {
            case RESULT_SINGLE_GOOD:
                // A result code of 8 is accepted the same as RESULT_OK, and a null Intent is
                // ignored.
                if ((resultCode == Activity.RESULT_OK || resultCode == 8)
                        && data != null) {
                    SoldGood soldGood = (SoldGood) data.getExtras().getSerializable(SERIALIZED_GOOD);
                    addItem(soldGood);
                    flagEdited = true;
                    createAdapter();
                }
                break;
            case RESULT_SINGLE_GOOD_UPDATE:
                if (resultCode == Activity.RESULT_OK || resultCode == 8) {
                    SoldGood soldGood = (SoldGood) data.getExtras().getSerializable(SERIALIZED_GOOD);
                    // A missing position falls back to -1, and then nothing is changed.
                    int id = data.getExtras().getInt(SERIALIZED_ID, -1);
                    if (id != -1) {
                        updateItem(soldGood, id);
                        flagEdited = true;
                        createAdapter();
                    }
                }
                break;
        }
        // result code 8 reopens the goods chooser
        if (resultCode == 8) {
            ((Button) mainView.findViewById(R.id.buttonChooseGood)).callOnClick();
        }


    }

    /**
     * Returns the cached helper, asking OpenHelperManager for one only on the first call.
     */
    MyOpenHelper getHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context, MyOpenHelper.class);
        }
        return databaseHelper;
    }

    MyOpenHelper getHelper() {
        return getHelper(getActivity().getApplicationContext());
    }


    /**
     * Rebuilds the adapter over list after each change; keys map by position to row views, so
     * title goes to tvField1, amount to tvField2, amountPackages to tvField3, price to tvField4
     * and idInLV to tvFieldID.
     */
    public void createAdapter() {
        String[] keys = new String[]{"title", "amount", "amountPackages", "price", "idInLV"};

        listViewAdapter = new SimpleAdapter(getActivity().getApplicationContext(),
                list, R.layout.sold_good_row, keys, new int[]{R.id.tvField1, R.id.tvField2,
                R.id.tvField3, R.id.tvField4, R.id.tvFieldID}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The delete handler is attached on every bind and reads the row position from the
                // tag at click time, not from position.
                View v = super.getView(position, convertView, parent);
                Button b = (Button) v.findViewById(R.id.buttonDelete);
                if (activity.isBlocked) {
                    b.setVisibility(View.INVISIBLE);
                }

                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        flagEdited = true;
                        // The button and tvFieldID must share a LinearLayout parent; the tag is
                        // the idInLV value stored by MyListBinder, and held as an int it makes
                        // list.remove remove by index, not by object.
                        int fragmentGoodId = (Integer) ((LinearLayout) view.getParent()
                        ).findViewById(R.id.tvFieldID).getTag(R.id.tagID);
                        try {
                            // Removing the same index from both collections keeps them aligned; an
                            // index past the end is caught and reported by a toast.
                            list.remove(fragmentGoodId);
                            activity.goods.remove(fragmentGoodId);
                            activity.updatePrice();
                        } catch (IndexOutOfBoundsException e) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "Error. Item does not exist", Toast.LENGTH_SHORT).show();
                        }
                        Log.w("FragmentGood", "fragmentGoodIdRemoved " + fragmentGoodId);
                        // Example: rows with idInLV 0, 1, 2 and the middle one deleted leave 0 and
                        // 2, which checkIndex renumbers to 0 and 1 before the adapter is rebuilt.
                        checkIndex();
                        createAdapter();
                    }
                });

                return v;
            }
        };
        ListView lv0 = (ListView) mainView.findViewById(R.id.listGoods);
        lv0.setAdapter(listViewAdapter);
        // The binder stores each row's position as a tag and the click listener reads it; both are
        // skipped when the order is blocked, so rows then cannot be opened for editing.
        if (!activity.isBlocked) {
            listViewAdapter.setViewBinder(myListBinder);
            lv0.setOnItemClickListener(onLvClick);
        }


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

    public void updateItem(SoldGood good) {
        // Appending at list.size() gives the new row an idInLV equal to its index.
        int index = list.size();
        HashMap<String, Serializable> map = new HashMap<>();
        map.put("idInLV", index);
        map.put("amount", good.amount);
        map.put("amountPackages", good.amountPackages);
        map.put("price", good.getPrice());
        map.put("idInDB", good.goodId);
        map.put("title", good.title);
        list.add(index, map);
        activity.updatePrice();
    }

    public void addItem(SoldGood good) {

        // Unlike updateItem(SoldGood), this also adds to activity.goods, so while the two
        // collections are aligned the good and its row end up at the same index.
        activity.goods.add(good);

        int index = list.size();
        HashMap<String, Serializable> map = new HashMap<>();
        map.put("idInLV", index);
        map.put("amount", good.amount);
        map.put("amountPackages", good.amountPackages);
        map.put("price", good.getPrice());
        map.put("idInDB", good.goodId);
        map.put("title", good.title);
        list.add(index, map);
        activity.updatePrice();
    }

    public void updateItem(SoldGood good, int id) {
        // Replaces the good and its row at position id, which must already exist in both
        // collections; the new map keeps idInLV equal to id.
        activity.goods.set(id, good);
        HashMap<String, Serializable> map = new HashMap<>();
        map.put("idInLV", id);
        map.put("amount", good.amount);
        map.put("amountPackages", good.amountPackages);
        map.put("price", good.getPrice());
        map.put("idInDB", good.goodId);
        map.put("title", good.title);
        list.set(id, map);
        activity.updatePrice();
    }


    /**
     * Stores each row's idInLV as a tag on tvFieldID and returns false, so SimpleAdapter still
     * sets the view's text itself.
     */
    class MyListBinder implements SimpleAdapter.ViewBinder {


        @Override
        public boolean setViewValue(View view, Object obj, String tr) {
            Log.w("FragmentGood", "binder " + view.getId());
            switch (view.getId()) {


                case R.id.tvFieldID:
                    int idTransfer = (int) obj;
                    view.setTag(R.id.tagID, idTransfer);
                    Log.w("FragmentGood", "binder works" + idTransfer);
                    break;

                case R.id.buttonDelete:
                    Log.w("FragmentGood", "binder works2");
                    view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    int fragmentGoodId = (int) ((LinearLayout) view.getParent()).getTag(R.id.tvFieldID);
                                                    Log.w("FragmentGood", "fragmentGoodId" + fragmentGoodId);
                                                }
                                            }
                    );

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
            // Reads the position stored by MyListBinder, which is also the index of the SoldGood
            // in activity.goods.
            int fragmentGoodId = (int) view.findViewById(R.id.tvFieldID).getTag(R.id.tagID);
            SoldGood goodToTransfer = activity.goods.get(fragmentGoodId);
            Log.w("FragmentGood", "OnItemClicked " + fragmentGoodId);
            Intent intent = new Intent(getActivity().getApplicationContext(), SingleGoodSaleActivity.class);
            Bundle bundle = new Bundle();

            bundle.putSerializable("id_attribute", goodToTransfer);
            intent.putExtras(bundle);
            // The good travels serialized under id_attribute, with its good id, its row position
            // as soldGoodID and the contragent GUID; the edited result returns under
            // RESULT_SINGLE_GOOD_UPDATE and is applied by updateItem(SoldGood, int).
            intent.putExtra("goodID", goodToTransfer.goodId);
            intent.putExtra("soldGoodID", fragmentGoodId);
            intent.putExtra("contragent_guid",
                    activity.fragmentClient.contragentGUID);

            startActivityForResult(intent, RESULT_SINGLE_GOOD_UPDATE);
        }
    }


}
