/*
 * Loads one page of contragents in the background, filtered by search text, sort field and the
 * activity's filters, and hands the rows to ContragentsActivity. doInBackground first counts the
 * matches with the query from getQuery(true). It clamps the requested from/to window to that
 * count, then runs the same conditions with getQuery(false) and cuts the window out with subList.
 * Each row becomes a map keyed by list column names, with two extra lookups for the address and
 * the first linked network. onPostExecute updates the list and page label, or copies the clamped
 * bounds back to the activity when doInBackground returned null. It then releases the helper that
 * getHelper acquired lazily.
 */
package com.syridex.mobixapp.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.syridex.mobixapp.ContragentsActivity;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.NetworkInfo;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Params are an optional from/to pair; the result is a list of row maps, or null when the window
 * starts past the end.
 */
public class AsyncContragentsSearch extends AsyncTask<Integer, Void, List> {

    public static final String TAG = "AsyncContragent";
    private final Context context;
    private final ContragentsActivity activity;
    private final String searchCondition;
    private ContragentsActivity.Filters filters;
    private String sortField = null;

    /**
     * Default window used when the task is run without exactly two params.
     */
    private int currentPositionFrom = 0, currentPositionTo = 50;
    /**
     * Count of rows matching the current conditions; it drives the clamping below and the page
     * label in onPostExecute.
     */
    private int amountOfElements;


    private MyOpenHelper databaseHelper = null;

    public AsyncContragentsSearch( Context context, ContragentsActivity activity, String searchCondition,
                                   ContragentsActivity.Filters filters, String sortField ) {
        this.context = context;
        this.activity = activity;
        this.searchCondition = searchCondition;
        this.filters = filters;
        this.sortField = sortField;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List doInBackground( Integer... params ) {

        if(params.length == 2 ) {
            currentPositionFrom = params[0];
            currentPositionTo=params[1];
        }
        Log.w( TAG, "positionFrom =  " + currentPositionFrom + "positionTo =  " + currentPositionTo );

        try {
            // The count query carries the same where clauses as the row query, so the total and
            // the rows agree.
            amountOfElements = (int) getHelper().getContragentDao().countOf( getQuery( true ) );

            // When there are fewer matches than the window width, only the end is cut. For
            // example, 0 to 50 with 12 matches becomes 0 to 12.
            if( amountOfElements < (currentPositionTo - currentPositionFrom) ) {//its a new search
                currentPositionTo = 0;
                currentPositionTo = amountOfElements;
            }
            // A start at or past the end of a non-empty result snaps both bounds back to the last
            // full page boundary and returns null, which onPostExecute reports as the end of the
            // list; an empty result goes on to show "Страница 0 из 0".
            if( currentPositionFrom >= amountOfElements && amountOfElements > 0 ) {
                // Example: from 150 to 200 with 120 matches gives width 50. To becomes 120, from
                // becomes 120 / 50 * 50 = 100, and null is returned.
                int increment = currentPositionTo - currentPositionFrom;
                currentPositionTo = amountOfElements;
                currentPositionFrom = amountOfElements / increment;
                currentPositionFrom *= increment;

                return null;
            }
            if( currentPositionTo > amountOfElements ) {
                // Example: from 100 to 150 with 120 matches gives width 50, so to becomes 120 and
                // from becomes 100.
                int increment = currentPositionTo - currentPositionFrom;
                currentPositionTo = amountOfElements;
                currentPositionFrom = amountOfElements / increment;
                currentPositionFrom *= increment;
            }
            // A negative start is moved to 0 while the page width is kept, but not past the count,
            // so paging back from the first page stays on the first page.
            if( currentPositionFrom < 0 ) { //first element down - start from zero
                // Example: from -50 to 0 with 120 matches becomes 0 to 50.
                int increment = currentPositionTo - currentPositionFrom;
                currentPositionFrom = 0;
                currentPositionTo = Math.min( currentPositionFrom + increment, amountOfElements );
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<ContragentDetails> query = null;
        try {
            // The whole matching list is loaded and the page is cut in memory. subList needs 0 <=
            // from <= to <= size, which the clamping above aims at using the counted total.
            query = getHelper().getContragentDao().query( getQuery( false ) ).subList( currentPositionFrom, currentPositionTo );
        } catch (SQLException e) {
            e.printStackTrace();
        }


        List qList = new ArrayList();

        // If the row query failed, the empty list falls through to onPostExecute's "no matches"
        // branch.
        if( query != null ) {

            for( ContragentDetails details : query ) {
                Map<String, Object> m = new HashMap<String, Object>();
                String[] ss = new String[]{"_id", "contragent_name", "unp_column", "debt_column", "contragent_guid" };
                m.put( "_id", details.dbContragentId );
                m.put( "contragent_name", details.getName() );
                m.put( "unp_column", details.getUnp() );
                // Debt is stored as text, so the list shows it through string concatenation.
                m.put( "debt_column", "" + details.getDebt() );

                m.put( "contragent_guid", details.getContragentGuid() );
                try {

                    // The same row is read again by _id to fill fact_address.
                    PreparedQuery<ContragentDetails> prepQuery = getHelper().getContragentDao().queryBuilder().where()
                                                                            .eq( "_id", m.get( "_id" ) ).prepare();
                    ContragentDetails contrDet = getHelper().getContragentDao().queryForFirst( prepQuery );

                    m.put( "fact_address", contrDet.getContragentAddress() );

                    // Looks up the first NetworkInfo whose parent is this contragent. network_name
                    // is put only when one exists, so a map may lack that key.
                    PreparedQuery<NetworkInfo> prep = getHelper().getNetworkInfoDao().queryBuilder().where()
                                                                 .eq( "parent_contragent", contrDet.dbContragentId ).prepare();
                    NetworkInfo network = getHelper().getNetworkInfoDao().queryForFirst( prep );

                    if( network != null )
                        m.put( "network_name", network.getNetworkName() );

                } catch (SQLException e1) {
                    // A failed lookup still adds the map with the fields put so far.
                    e1.printStackTrace();
                }
                qList.add( m );
            }
        }
        return qList;
    }

    @Override
    protected void onPostExecute( List result ) {//TODO calculate positionFrom and positionTo
        super.onPostExecute( result );
        if( result != null ) {
            activity.changeListViewData( result );
            if(result.size() == 0 ){ //нет элементов со своим запросом
                Toast.makeText( context, "Не найдено элементов, удовлетворяющих поиску", Toast.LENGTH_LONG ).show();
                activity.currentPage.setText( "Страница 0 из 0" );

            } else {
                // Pages come from the activity's increment. For example, 120 matches with an
                // increment of 50 give 3 pages, and an end of 100 gives page 2.
                int amountPages = (int) Math.ceil( amountOfElements * 1.0 / activity.increment );
                int currentPage = (int) Math.ceil( currentPositionTo * 1.0 / activity.increment );
                Log.w( TAG, "positionFrom =  " + currentPositionFrom + "positionTo =  " + currentPositionTo +
                        ", amount Elements = " + amountOfElements );
                activity.currentPage.setText( "Страница " + currentPage + " из " + amountPages );
            }
        } else {
            // The page label stays as it was; the clamped bounds are copied to the activity so its
            // next request starts from the last page.
            Toast.makeText( context, "Вы достигли конца списка", Toast.LENGTH_LONG ).show();
            try {
                int total = (int) getHelper().getContragentDao().countOf();
                activity.currentPositionTo = currentPositionTo;
                activity.currentPositionFrom = currentPositionFrom;
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

        }

        // Releases the one helper getHelper took during this run, so each run holds and frees
        // exactly one reference.
        if( databaseHelper != null ) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Acquires the shared ORMLite helper on first use; onPostExecute releases it.
     */
    private MyOpenHelper getHelper() {
        if( databaseHelper == null ) {
            databaseHelper = OpenHelperManager.getHelper( context, MyOpenHelper.class );
        }
        return databaseHelper;
    }

    /**
     * Builds the count query (setCount true) or the row query (false) from the same conditions.
     * clauseC counts the clauses added so the first one is set directly and later ones are joined
     * with and.
     */
    private PreparedQuery getQuery( boolean setCount ) {
        PreparedQuery<ContragentDetails> query = null;
        try {
            QueryBuilder<ContragentDetails, Integer> qBuilder = getHelper().getContragentDao().queryBuilder();
            if( sortField != null )
                qBuilder.orderBy( sortField, true );

            int clauseC = 0; //счетчик сколько условий нам задали
            // In count mode, setCountOf is applied before where() so the clauses belong to a count
            // statement.
            Where<ContragentDetails, Integer> whereS = setCount ? qBuilder.setCountOf( true ).where() : qBuilder.where();
            if( searchCondition != null ) { //первое условие задано
                if( sortField == null ) {
                    // With no sort field, the text is a substring match on either name or UNP.
                    whereS.or( whereS.like( "contragent_name", new SelectArg( "%" + searchCondition + "%" ) ),
                            whereS.like( "unp_column", new SelectArg( "%" + searchCondition + "%" ) ) );

                } else {
                    // Sorting by debt turns the text into a minimum debt (>=); any other sort
                    // field gets a substring match on that field's own column.
                    if( sortField.equals( "debt_column" ) ) {
                        whereS.ge( sortField, new SelectArg( searchCondition ) );
                    } else {
                        whereS.like( sortField, new SelectArg( "%" + searchCondition + "%" ) );
                    }
                }
                clauseC++;
            }

            if( filters.onlyDebters ) {
                if( clauseC == 0 ) {
                    whereS.gt( "debt_column", 0 );
                    clauseC++;
                } else {
                    // and(whereS, ...) joins everything added so far with the new debt clause.
                    whereS.and( whereS, whereS.gt( "debt_column", 0 ) );
                }
            }
            if( filters.onlyStopList ) {
                if( clauseC == 0 ) { // чо первое условие то?)
                    whereS.lt( "debt_column", 0 );
                    clauseC++;
                } else {
                    whereS.and( whereS, whereS.lt( "debt_column", 0 ) );
                }
            }
            if( filters.onlyNet ) {
                // The network filter first collects the ids of contragents that belong to the
                // chosen network's GUID, then restricts the list to those ids.
                PreparedQuery<NetworkInfo> prep = getHelper().getNetworkInfoDao().queryBuilder()
                                                             .selectColumns( "parent_contragent" ).where().eq( "network_guid",
                                new SelectArg( activity.filterNetworkGuid ) ).prepare();
                // Only parent_contragent is selected, which is all the id list below needs.
                List<NetworkInfo> list = getHelper().getNetworkInfoDao().query( prep );
                Collection<Integer> listOfID = new ArrayList<Integer>();
                for( NetworkInfo info : list ) {
                    listOfID.add( info.getParentContragent().dbContragentId );

                }
                if( clauseC == 0 ) {
                    whereS.in( "_id", listOfID );
                    clauseC++;
                } else {
                    whereS.and( whereS, whereS.in( "_id", listOfID ) );
                }

            }
            // With no clauses, a fresh builder is prepared for each of the four combinations of
            // count mode and sort field, keeping the same ordering; otherwise the accumulated
            // Where is prepared.
            query = clauseC == 0 ? setCount ? sortField != null ? getHelper().getContragentDao().queryBuilder().orderBy( sortField, true )
                                                                              .setCountOf( true ).prepare() : getHelper().getContragentDao().queryBuilder()
                                                                            .setCountOf( true ).prepare() : sortField != null? getHelper().getContragentDao().queryBuilder().orderBy( sortField, true ).prepare() : getHelper().getContragentDao()
                                                                            .queryBuilder().prepare() : whereS.prepare();
        } catch (SQLException e1) {

            // On failure null is returned to the caller.
            e1.printStackTrace();
        }
        return query;
    }
}
