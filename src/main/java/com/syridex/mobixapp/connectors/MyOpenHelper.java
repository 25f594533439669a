/*
 * Creates, upgrades and resets the app's local SQLite database through ORMLite, one table per data
 * class. Android calls onCreate on first open to build every table, and onUpgrade when the stored
 * version is below vers to rebuild selected tables. Callers reach each table through a lazily
 * cached Dao getter. The public drop and update methods rebuild groups of tables by dropping and
 * recreating them, which deletes every row in those tables.
 */
package com.syridex.mobixapp.connectors;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syridex.mobixapp.data.AgentInfo;
import com.syridex.mobixapp.data.Amount;
import com.syridex.mobixapp.data.ComObject;
import com.syridex.mobixapp.data.ContactInfo;
import com.syridex.mobixapp.data.ContractDetails;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.NetworkInfo;
import com.syridex.mobixapp.data.Order;
import com.syridex.mobixapp.data.Price;
import com.syridex.mobixapp.data.Questionnaire;
import com.syridex.mobixapp.data.RouteGroup;
import com.syridex.mobixapp.data.RoutePoint;
import com.syridex.mobixapp.data.RouteSet;
import com.syridex.mobixapp.data.SingleGood;
import com.syridex.mobixapp.data.SoldGood;
import com.syridex.mobixapp.data.Stock;
import com.syridex.mobixapp.data.Survey;
import com.syridex.mobixapp.data.TradePoint;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class MyOpenHelper extends OrmLiteSqliteOpenHelper {
	
	/**
	 * Name of the SQLite file; a different name opens a separate, empty database, for which
	 * onCreate runs.
	 */
	public static final String DatabaseName = "Database_Name6.db";
	private Dao<ContragentDetails, Integer> contragentDao;
	private Dao<ContactInfo,Integer> contactDao;
	private Dao<NetworkInfo, Integer> networkDao;
	private Dao<ComObject, Integer> objectDao;
	
	private Dao<ContractDetails, Integer> contractDao;
	private Dao<TradePoint, Integer> trPointDao;
	private Dao<RoutePoint,Integer> routePointDao;
	private Dao<RouteSet, Integer> routeSetDao;
	private Dao<RouteGroup, Integer> routeGroupDao;
	private Dao<AgentInfo, Integer> agentInfoDao;
	private Dao<SingleGood, Integer> goodDao;
	private Dao<Stock,Integer> stockDao;
	private Dao<Price, Integer> priceDao;
	private Dao<Order, Integer> orderDao;
	private Dao<SoldGood, Integer> soldGoodDao;
	private Dao<Amount, Integer> amountDao;
	
	private Dao<Survey, Integer> surveyDao;
	private Dao<Questionnaire, Integer> questionDao;
	
	Context context;
	
	/**
	 * Schema version handed to the superclass; raising it makes Android call onUpgrade with the
	 * stored version as oldVer on the next open.
	 */
	private static int vers = 7;

	public MyOpenHelper(final Context context) {
		// The null argument means no custom cursor factory is used.
		super(context, DatabaseName, null, vers);
		this.context = context;
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
		String msg = "oldVer = " + oldVer + "   newVer = " + newVer;
		Log.w(getClass().getName(), msg);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, AgentInfo.class);
			TableUtils.createTable(connectionSource, ContragentDetails.class);
			TableUtils.createTable(connectionSource, NetworkInfo.class);
			TableUtils.createTable(connectionSource, ContactInfo.class);
			TableUtils.createTable(connectionSource, ContractDetails.class);
			TableUtils.createTable(connectionSource, TradePoint.class);
			TableUtils.createTable(connectionSource, RoutePoint.class);
			TableUtils.createTable(connectionSource, RouteSet.class);
			TableUtils.createTable(connectionSource, RouteGroup.class);
			TableUtils.createTable(connectionSource, SingleGood.class);
			TableUtils.createTable(connectionSource, Price.class);
			TableUtils.createTable(connectionSource, Stock.class);
			TableUtils.createTable(connectionSource, Order.class);
			TableUtils.createTable(connectionSource, SoldGood.class);
			TableUtils.createTable(connectionSource, Amount.class);
			TableUtils.createTable(connectionSource, Survey.class);
			TableUtils.createTable(connectionSource, Questionnaire.class);
		} catch (SQLException e) {
			Log.e("", e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVer, int newVer) {
		try {
			String msg = "oldVer = " + oldVer + "   newVer = " + newVer;
			Log.w(getClass().getName(), msg);
			// Recreate the tables whose schema changed since the old version
			if (oldVer == 1) {
				// Dropping comes first because createTable fails if the table still exists. The
				// true flag makes dropTable ignore errors, such as the table being absent.
				TableUtils.dropTable(connectionSource, ContractDetails.class, true);
				TableUtils.dropTable(connectionSource, TradePoint.class, true);
				TableUtils.createTable(connectionSource, ContractDetails.class);
				TableUtils.createTable(connectionSource, TradePoint.class);
			}
			if (oldVer < 5) {
				TableUtils.dropTable(connectionSource, RoutePoint.class, true);
				TableUtils.dropTable(connectionSource, RouteSet.class, true);
				TableUtils.dropTable(connectionSource, RouteGroup.class, true);
				
				TableUtils.createTable(connectionSource, RoutePoint.class);
				TableUtils.createTable(connectionSource, RouteSet.class);
				TableUtils.createTable(connectionSource, RouteGroup.class);
			}
			if (oldVer < 7) {
				TableUtils.dropTable(connectionSource, Survey.class, true);
				TableUtils.dropTable(connectionSource, Questionnaire.class, true);
				
				TableUtils.createTable(connectionSource, Survey.class);
				TableUtils.createTable(connectionSource, Questionnaire.class);
			}
			if (oldVer < 8) {
				TableUtils.dropTable(connectionSource, Order.class, true);
				TableUtils.dropTable(connectionSource, SoldGood.class, true);
				TableUtils.createTable(connectionSource, Order.class);
				TableUtils.createTable(connectionSource, SoldGood.class);
			}
		} catch (Exception e) {
			Log.e("", e.toString());
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Every getter below follows the same pattern: the Dao is built on the first call, kept in its
	 * field and returned on later calls. A SQLException from getDao reaches the caller and leaves
	 * the field null, so the next call tries again.
	 */
	public Dao<Questionnaire, Integer> getQuestionDao() throws SQLException {
		if (questionDao == null) {
			questionDao = getDao(Questionnaire.class);
		}
		return questionDao;
	}
	
	public Dao<Survey, Integer> getSurveyDao() throws SQLException {
		if (surveyDao == null) {
			surveyDao = getDao(Survey.class);
		}
		return surveyDao;
	}
	
	public Dao<Amount, Integer> getAmountDao() throws SQLException {
		if (amountDao == null) {
			amountDao = getDao(Amount.class);
		}
		return amountDao;
	}
	
	public Dao<SoldGood, Integer> getSoldGoodDao() throws SQLException {
		if (soldGoodDao == null) {
			soldGoodDao = getDao(SoldGood.class);
		}
		return soldGoodDao;
	}
	
	public Dao<Order, Integer> getOrderDao() throws SQLException {
		if (orderDao == null) {
			orderDao = getDao(Order.class);
		}
		return orderDao;
	}
	
	
	public Dao<Stock, Integer> getStockDao() throws SQLException {
		if (stockDao == null) {
			stockDao = getDao(Stock.class);
		}
		return stockDao;
	}
	
	public Dao<SingleGood, Integer> getGoodDao() throws SQLException {
		if (goodDao == null) {
			goodDao = getDao(SingleGood.class);
		}
		return goodDao;
	}

	public Dao<ContragentDetails, Integer> getContragentDao() throws SQLException {
		if (contragentDao == null) {
			contragentDao = getDao(ContragentDetails.class);
		}
		return contragentDao;
	}
	
	public Dao<ContactInfo, Integer> getContactInfoDao() throws SQLException {
		if (contactDao == null) {
			contactDao = getDao(ContactInfo.class);
		}
		return contactDao;
	}
	
	public Dao<NetworkInfo, Integer> getNetworkInfoDao() throws SQLException {
		if (networkDao == null) {
			networkDao = getDao(NetworkInfo.class);
		}
		return networkDao;
	}
	
	/**
	 * Package-private, unlike most getters, so only classes in this package can reach the contract
	 * table directly.
	 */
	Dao<ContractDetails, Integer> getContractDao() throws SQLException {
		if (contractDao == null) {
			contractDao = getDao(ContractDetails.class);
		}
		return contractDao;
	}
	public Dao<TradePoint, Integer> getTradingPointDao() throws SQLException {
		if (trPointDao == null) {
			trPointDao = getDao(TradePoint.class);
		}
		return trPointDao;
	}
	
	public Dao<RoutePoint, Integer> getRoutePointDao() throws SQLException {
		if (routePointDao == null) {
			routePointDao = getDao(RoutePoint.class);
		}
		return routePointDao;
	}
	
	public Dao<RouteSet, Integer> getRouteSetDao() throws SQLException {
		if (routeSetDao == null) {
			routeSetDao = getDao(RouteSet.class);
		}
		return routeSetDao;
	}
	
	public Dao<RouteGroup, Integer> getRouteGroupDao() throws SQLException {
		if (routeGroupDao == null) {
			routeGroupDao = getDao(RouteGroup.class);
		}
		return routeGroupDao;
	}
	
	/**
	 * Package-private like getContractDao.
	 */
	Dao<AgentInfo, Integer> getAgentInfoDao() throws SQLException {
		if (agentInfoDao == null) {
			agentInfoDao = getDao(AgentInfo.class);
		}
		return agentInfoDao;
	}
	
	public Dao<Price, Integer> getPriceDao() throws SQLException {
		if (priceDao == null) {
			priceDao = getDao(Price.class);
		}
		return priceDao;
	}
	
	
	
	/**
	 * Empties the goods, price, order, sold-good and amount tables by recreating them. Stock is
	 * rebuilt separately by dropStocks. An exception stops the sequence and is only printed.
	 */
	public void dropGoods(){
		try {
			TableUtils.dropTable(connectionSource, SingleGood.class, true);
			TableUtils.dropTable(connectionSource, Price.class, true);
			TableUtils.dropTable(connectionSource, Order.class, true);
			TableUtils.dropTable(connectionSource, SoldGood.class, true);
			TableUtils.dropTable(connectionSource, Amount.class, true);
			
			TableUtils.createTable(connectionSource, SingleGood.class);
			TableUtils.createTable(connectionSource, Price.class);
			TableUtils.createTable(connectionSource, Order.class);
			TableUtils.createTable(connectionSource, SoldGood.class);
			TableUtils.createTable(connectionSource, Amount.class);
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the Stock table alone by dropping and recreating it.
	 */
	public void dropStocks(){
		try {
			TableUtils.dropTable(connectionSource, Stock.class, true);
			TableUtils.createTable(connectionSource, Stock.class);
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the three route tables together, the same set that onUpgrade rebuilds for versions
	 * below 5.
	 */
	public void dropRoutes(){
		try {
			TableUtils.dropTable(connectionSource, RoutePoint.class, true);
			TableUtils.dropTable(connectionSource, RouteSet.class, true);
			TableUtils.dropTable(connectionSource, RouteGroup.class, true);
			
			TableUtils.createTable(connectionSource, RoutePoint.class);
			TableUtils.createTable(connectionSource, RouteSet.class);
			TableUtils.createTable(connectionSource, RouteGroup.class);
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops and recreates 13 tables. The Stock, Amount, Survey and Questionnaire tables, and their
	 * rows, are left as they were. All drops happen before any create, so a failing create leaves
	 * the later tables missing until they are created again.
	 */
	public void forcedUpdate() {
		try {
			TableUtils.dropTable(connectionSource, AgentInfo.class, true);
			TableUtils.dropTable(connectionSource, ContragentDetails.class, true);
			TableUtils.dropTable(connectionSource, NetworkInfo.class, true);
			TableUtils.dropTable(connectionSource, ContactInfo.class, true);
			TableUtils.dropTable(connectionSource, ContractDetails.class, true);
			TableUtils.dropTable(connectionSource, TradePoint.class, true);
			TableUtils.dropTable(connectionSource, RoutePoint.class, true);
			TableUtils.dropTable(connectionSource, RouteSet.class, true);
			TableUtils.dropTable(connectionSource, RouteGroup.class, true);
			TableUtils.dropTable(connectionSource, SingleGood.class, true);
			TableUtils.dropTable(connectionSource, Price.class, true);
			TableUtils.dropTable(connectionSource, Order.class, true);
			TableUtils.dropTable(connectionSource, SoldGood.class, true);
			
			TableUtils.createTable(connectionSource, AgentInfo.class);
			TableUtils.createTable(connectionSource, ContragentDetails.class);
			TableUtils.createTable(connectionSource, NetworkInfo.class);
			TableUtils.createTable(connectionSource, ContactInfo.class);
			TableUtils.createTable(connectionSource, ContractDetails.class);
			TableUtils.createTable(connectionSource, TradePoint.class);
			TableUtils.createTable(connectionSource, RoutePoint.class);
			TableUtils.createTable(connectionSource, RouteSet.class);
			TableUtils.createTable(connectionSource, RouteGroup.class);
			TableUtils.createTable(connectionSource, SingleGood.class);
			TableUtils.createTable(connectionSource, Price.class);
			TableUtils.createTable(connectionSource, Order.class);
			TableUtils.createTable(connectionSource, SoldGood.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties only the price and amount tables and keeps the goods, orders and sold goods rows.
	 */
	public void updateGoods(){
		try {		
			TableUtils.dropTable(connectionSource, Price.class, true);
			TableUtils.dropTable(connectionSource, Amount.class, true);
			
			TableUtils.createTable(connectionSource, Price.class);
			TableUtils.createTable(connectionSource, Amount.class);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the network and contact tables together.
	 */
	public void dropContactsAndNetworks(){
		try {
			TableUtils.dropTable(connectionSource, NetworkInfo.class, true);
			TableUtils.dropTable(connectionSource, ContactInfo.class, true);
			
			TableUtils.createTable(connectionSource, NetworkInfo.class);
			TableUtils.createTable(connectionSource, ContactInfo.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
}
