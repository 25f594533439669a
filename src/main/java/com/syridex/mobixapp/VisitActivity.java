/*
 * Shows one visit passed in the launching intent under "visitData" and lets the user mark it
 * visited or open an order for it. The visited flag lives in the database through DBDataSaver,
 * keyed by the visit's route point id. It is read when the screen opens and written on every click
 * of btnVisited. Marking a visit as visited also sends a broadcast carrying the visit's names. The
 * order screen is started for a result, and onDestroy releases the saver's database helper.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.DBDataSaver;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.TradePoint;
import com.syridex.mobixapp.data.Visit;

public class VisitActivity extends Activity {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult to tell
     * the order screen's result apart.
     */
    public static final int ORDER_RESULT = 3;

    Visit visit = null;
    DBDataSaver dbdatasaver = null;
    TextView tvOut = null;
    boolean showDebugInfo = false;
    Context context = null;
    /**
     * In-memory copy of the stored checked state; each click flips it and writes it back so screen
     * and database agree.
     */
    boolean btnVisited_pressed = false;

    /**
     * The button's own background, kept so unchecking can restore it; it is captured only while
     * null, so a later call cannot replace it with the green drawable.
     */
    Drawable defBackground = null;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.visit );

        context = this;

        ActionBar aBar = getActionBar();
        if( aBar != null )
            aBar.setHomeButtonEnabled( true );

        // Boolean.valueOf gives true only for the text "true" in any case, so any other resource
        // value hides the debug output view.
        showDebugInfo = Boolean.valueOf( context.getString( R.string.show_debug_info ) );

        dbdatasaver = new DBDataSaver( this );

        //get data
        Intent retIntent = this.getIntent();
        // Every later step reads this object's fields without a null check, so the launching
        // intent must carry the extra.
        visit = (Visit) retIntent.getSerializableExtra( "visitData" );

        //pull out UIs
        TextView tv1 = (TextView) findViewById( R.id.etKontragent );
        TextView tv2 = (TextView) findViewById( R.id.etObject );
        TextView tv3 = (TextView) findViewById( R.id.etAddress );
        TextView tv4 = (TextView) findViewById( R.id.etTime );
        TextView tv5 = (TextView) findViewById( R.id.etComment );
        tvOut = (TextView) findViewById( R.id.tvOut );

        if( !showDebugInfo )
            tvOut.setVisibility( View.GONE );

        //place data in UIs
        tv1.setText( visit.contragentName );
        tv2.setText( visit.objectName );
        tv3.setText( visit.objectAddress );
        tv4.setText( visit.dateTime );
        tv5.setText( visit.comment );

        // Must run after visit is set, because it reads visit.routepointID.
        intitializeBtnVisited();

        Button createOrder = (Button) findViewById( R.id.btnCreateOrder );
        createOrder.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View arg0 ) {

                Intent intent = new Intent( getApplicationContext(), OrderActivity.class );
                //TODO проверить, все ли данные требуются

                intent.putExtra( "GUIDContragent", visit.contragentGuid );
                intent.putExtra( "GUIDObject", visit.objectGuid );
                // Only the two GUIDs are sent; the outcome comes back to onActivityResult under
                // ORDER_RESULT.
                startActivityForResult( intent, ORDER_RESULT );
            }
        } );
    }

    private void intitializeBtnVisited() {
        Button btnVisited = (Button) findViewById( R.id.btnVisited );
        //get def background
        //set on the previous state - visited/not visited
        btnVisited_pressed = dbdatasaver.getRoutePointChecked( visit.routepointID );
        if( defBackground == null )
            defBackground = btnVisited.getBackground();

        if( btnVisited_pressed ) {
            //set the green background
            btnVisited.setBackground( getResources().getDrawable( R.drawable.btn_green ) );
        } else //set the default color
            btnVisited.setBackground( defBackground );

        btnVisited.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                btnVisited_pressed = !btnVisited_pressed;
                v.setPressed( btnVisited_pressed );
                // The new state is saved on every click before the background changes, so leaving
                // the screen right away keeps the mark.
                dbdatasaver.setRoutePointChecked( btnVisited_pressed, visit.routepointID );
                if( !btnVisited_pressed ) {
                    //set the default color
                    v.setBackground( defBackground );
                } else {
                    //set the green background
                    v.setBackground( getResources().getDrawable( R.drawable.btn_green ) );

                    // The broadcast goes out only when a visit becomes checked; unchecking sends
                    // nothing.
                    sendMessage();
                }
            }
        } );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );
        MenuInflater mi = getMenuInflater();
        mi.inflate( R.menu.simple_menu, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        super.onOptionsItemSelected( item );
        switch( item.getItemId() ) {
            case android.R.id.home:
                // Home finishes without calling setResult, so the caller gets the default canceled
                // result; itemClose reports RESULT_OK.
                finish();
                break;
            case R.id.itemClose:
                setResult( RESULT_OK );
                finish();
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the DBDataSaver created in onCreate.
        dbdatasaver.releaseHelper();
    }

    @Override
    public void onBackPressed() {
        Log.w( "onBack", "pressed" );
        // Back reports RESULT_OK instead of the default canceled result.
        setResult( Activity.RESULT_OK );
        finish();
    }

    void sendMessage() {
        Log.w( "REQUEST_ROUTE_GPS2", "sending broadcast" );

        Intent intent = new Intent();
        String comment = "";

        // A name is added only if it differs from the name a newly built ContragentDetails or
        // TradePoint reports. Both names are joined with no separator, so "A" and "B" give "AB".
        if( !visit.contragentName.equals( new ContragentDetails().getName() ) )
            comment += visit.contragentName;

        if( !visit.objectName.equals( new TradePoint().getName() ) )
            comment += visit.objectName;

        // The intent has no action or component; the receiver is chosen by its extras, loc_extra
        // holding the names and loc_type marking a route point.
        intent.putExtra( "loc_extra", comment );
        intent.putExtra( "loc_type", "loc_type_route_point" );

        intent.addCategory( Intent.CATEGORY_DEFAULT );

        sendBroadcast( intent );

    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        Log.w( "VisitActivity", "check result" );
        switch( requestCode ) {
            case ORDER_RESULT:
                // RESULT_OK shows the order-created toast, and RESULT_SEND_ON_SERVER with no data
                // shows the send-error toast. Any other result code shows nothing.
                if( resultCode == RESULT_OK ) {
                    Toast.makeText( getApplicationContext(), "Заказ создан", Toast.LENGTH_SHORT )
                            .show();
                } else if( resultCode == OrdersActivity.RESULT_SEND_ON_SERVER && data == null ) {
                    Toast.makeText( getApplicationContext(), "Непредвиденная ошибка отправки",
                            Toast.LENGTH_SHORT ).show();
                }
                break;
        }
    }
}
