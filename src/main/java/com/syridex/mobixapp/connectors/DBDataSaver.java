/*
 * Writes data objects received by the app into the local ORMLite database and reads or toggles the
 * visited state of route points. All methods share one MyOpenHelper, obtained lazily by getHelper
 * and handed back by releaseHelper, which callers should invoke when finished. Save methods walk a
 * parent object and call setParent on each child before creating it. Rows matched by GUID get the
 * stored database id copied in, so that update overwrites them instead of adding duplicates. Most
 * per-row helpers swallow exceptions and return 1 for failure and 0 for success, and callers add
 * these up so that a total of 0 means no recorded failure.
 */
package com.syridex.mobixapp.connectors;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.syridex.mobixapp.R;
import com.syridex.mobixapp.data.AgentInfo;
import com.syridex.mobixapp.data.Amount;
import com.syridex.mobixapp.data.ContactInfo;
import com.syridex.mobixapp.data.ContractDetails;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.ContragentsGroup;
import com.syridex.mobixapp.data.Goods;
import com.syridex.mobixapp.data.NetworkInfo;
import com.syridex.mobixapp.data.Price;
import com.syridex.mobixapp.data.Questionnaire;
import com.syridex.mobixapp.data.RouteGroup;
import com.syridex.mobixapp.data.RoutePoint;
import com.syridex.mobixapp.data.RouteSet;
import com.syridex.mobixapp.data.SingleGood;
import com.syridex.mobixapp.data.Stock;
import com.syridex.mobixapp.data.Stocks;
import com.syridex.mobixapp.data.Survey;
import com.syridex.mobixapp.data.Surveys;
import com.syridex.mobixapp.data.TradePoint;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class DBDataSaver {

	/**
	 * Used to read the debug flag resource and to obtain the database helper.
	 */
	Context context=null;

	private TextView tvOut=null;

	private boolean showDebugInfo=false;

	/**
	 * Null until the first getHelper call, and null again after releaseHelper.
	 */
	private MyOpenHelper databaseHelper=null;

	public DBDataSaver(Context context)
	{
		this.context=context;
		// Boolean.valueOf yields true only for the text "true" in any letter case; any other
		// resource value leaves the flag false.
		showDebugInfo=Boolean.valueOf(context.getString(R.string.show_debug_info));

	}

	/**
	 * Each survey is marked as sent before create so the stored row records it. Its questionnaires
	 * are created afterwards so their parent reference points at a row that already has an id. A
	 * null list returns true. Any exception stops the loop and returns false, and surveys stored
	 * before the failure stay in the table.
	 */
	public boolean saveSurveys(Surveys surveys) throws Exception
	{
		boolean success=true;
		if(surveys.getSurveysList()!=null){
			try{
				for(Survey s:surveys.getSurveysList()){
					s.setSentToServer(true);
					Dao<Survey, Integer> surveyDao=getHelper().getSurveyDao();
					surveyDao.create(s);
					for(Questionnaire q:s.getQuestionnaire()){
						q.setParent(s);
						Dao<Questionnaire, Integer> qDao=getHelper().getQuestionDao();
						qDao.create(q);
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
				success=false;
			}
		}

		return success;
	}

	/**
	 * Two bulk updates first set amount to 0 and with_prices to false on every stored good. Goods
	 * missing from the new list therefore keep no old stock or price flag. Each incoming good is
	 * then upserted by guid. A failing good is printed and skipped, and the method always returns
	 * 0.
	 */
	public int updateGoods(Goods goods) throws Exception
	{
		int resultCode=0;

		UpdateBuilder<SingleGood, Integer> updateAmounts= getHelper().getGoodDao().updateBuilder();
		updateAmounts.updateColumnValue("amount", 0).update();
		UpdateBuilder<SingleGood, Integer> updateWithPrices = getHelper().getGoodDao().updateBuilder();
		updateWithPrices.updateColumnValue("with_prices", false).update();

		Dao<SingleGood, Integer> singleGoodDao=getHelper().getGoodDao();
		Dao<Price, Integer> priceDao=getHelper().getPriceDao();
		Dao<Amount, Integer> amountsDao=getHelper().getAmountDao();

		if(goods.getGoodsList()!=null)
			for (SingleGood good : goods.getGoodsList()) {
				try {

					if (good.getPrices() != null)
						good.setWithPrices(true);

					// Copying the stored dbGoodId makes createOrUpdate, which works by id, update
					// that row instead of inserting a second one with the same guid.
					SingleGood sg = singleGoodDao.queryForFirst(singleGoodDao.queryBuilder().where()
							.eq("guid", good.getGuid()).prepare());

					if (sg != null)
						good.dbGoodId = sg.dbGoodId;

					singleGoodDao.createOrUpdate(good);

					// Prices and amounts are linked only after createOrUpdate so the good has its
					// id. They are added with create on every call, without any lookup.
					if (good.getPrices() != null)
						for (Price price : good.getPrices()) {
							price.setSingleGood(good);
							priceDao.create(price);
						}

					if (good.getAmounts() != null) {
						for (Amount amount : good.getAmounts()) {
							amount.setSingleGood(good);
							amountsDao.create(amount);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		return resultCode;
	}

	/**
	 * Creates each stock in turn. A failing row is printed and the loop continues, so the result
	 * is always 0. A null stocks list throws before the loop starts.
	 */
	public int saveStocks(Stocks stocks) throws Exception
	{
		int resultCode=0;
		Dao<Stock, Integer> singleStockDao = getHelper().getStockDao();

		for (Stock stock : stocks.getStocksList()) {

			try {
				singleStockDao.create(stock);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return resultCode;
	}

	/**
	 * Replaces every route set with the ones received. The result adds the agent-info code to each
	 * route set's code, so 0 means everything was stored. Route points are wiped with the sets,
	 * because deleteRouteset only removes points whose set still exists.
	 */
	public int saveRouteGroup(RouteGroup routeGroup) throws Exception
	{
		// Agent info contributes 0 or 1 as the base of the sum. For example, if the agent saves
		// and one of two sets loses a point, the result is 0 + 0 + 1 = 1.
		int resultCode=saveAgentInfoDb(routeGroup.getAgentInfo());

		Dao<RouteSet, Integer> routeSetDao=getHelper().getRouteSetDao();
		routeSetDao.deleteBuilder().delete();
		getHelper().getRoutePointDao().deleteBuilder().delete();

		for(RouteSet rSet:routeGroup.getRouteSets()){
			resultCode+= saveRouteSet(rSet);
		}

		return resultCode;
	}

	/**
	 * Upsert keyed on agent_guid. The result starts at 1 and becomes 0 only after the create or
	 * update returns, so any swallowed exception leaves 1.
	 */
	private int saveAgentInfoDb(AgentInfo agentInfo)
	{
		int resultCode=1;

		try{
			Dao<AgentInfo, Integer> agentInfoDao= getHelper().getAgentInfoDao();
			QueryBuilder<AgentInfo, Integer> agentInfoQb=agentInfoDao.queryBuilder();
			PreparedQuery<AgentInfo> prepquery=agentInfoQb.where().eq("agent_guid", agentInfo.getAgentGuid()).prepare();

			List<AgentInfo> list = agentInfoDao.query(prepquery);
			if(list.size()==0)
				agentInfoDao.create(agentInfo);
			else{
				agentInfo.dbAgentId=list.get(0).dbAgentId;
				Log.w("DB AgentInfo", "Updated row number"+agentInfo.dbAgentId);
				agentInfoDao.update(agentInfo);
			}

			resultCode=0;
		}
		catch(Exception e){
		}

		return resultCode;
	}

	/**
	 * Removes any stored set with the same GUID, stores this one as non-editable, and then links
	 * each point to a contragent and a trade point found by GUID. If the GUID is not found, the
	 * row with a fixed GUID constant is used instead, and an empty row is created when that is
	 * absent too, so every point gets a non-null reference. An exception adds 1 and skips the
	 * remaining points of this set.
	 */
	private int saveRouteSet(RouteSet routeSet) throws Exception
	{
		int resultCode=0;
		try{
			deleteRouteset(routeSet);

			routeSet.setEditable(false);
			resultCode=saveRouteSetDb(routeSet);

			for(RoutePoint point:routeSet.getRoutePoints()){
				point.setParent(routeSet);

				PreparedQuery prepQuery;
				ContragentDetails contragent;

				prepQuery=getHelper().getContragentDao().queryBuilder().where().eq("contragent_guid", point.getContragentGuid()).prepare();
				contragent=(ContragentDetails) getHelper().getContragentDao().queryForFirst(prepQuery);

				if(contragent==null){
					prepQuery=getHelper().getContragentDao().queryBuilder().where().eq("contragent_guid", "00000000-00000000-00000000-00000000-00000000").prepare();
					contragent=(ContragentDetails) getHelper().getContragentDao().queryForFirst(prepQuery);
					if(contragent==null){
						contragent = new ContragentDetails();
						// create gives the new object its generated id so the route point can
						// reference it.
						getHelper().getContragentDao().create(contragent);
					}
				}

				TradePoint tradePoint;

				prepQuery=getHelper().getTradingPointDao().queryBuilder().where().eq("tradepoint_guid", point.getObjectGUID()).prepare();
				tradePoint=(TradePoint) getHelper().getTradingPointDao().queryForFirst(prepQuery);

				if(tradePoint==null){
					prepQuery=getHelper().getTradingPointDao().queryBuilder().where().eq("tradepoint_guid", "00000000-0000-0000-0000-000000000000").prepare();
					tradePoint=(TradePoint) getHelper().getTradingPointDao().queryForFirst(prepQuery);
					if(tradePoint==null){
						tradePoint = new TradePoint();
						getHelper().getTradingPointDao().create(tradePoint);
					}
				}

				point.setTradePoint(tradePoint);
				point.setContragentDetails(contragent);
				// Each point that fails to store adds 1, while the loop carries on with the next
				// point.
				resultCode+=saveRoutePointDb(point);
				Log.w("Unused", "log");

			}
		}
		catch(Exception e){
			resultCode+=1;
		}
		return resultCode;
	}

	/**
	 * Deletes sets with a matching GUID and then the points whose parent_routeset equals each
	 * deleted set's id. The ids are still readable from the in-memory list after the rows are
	 * gone. Errors are only printed, and the result is always 0.
	 */
	private int deleteRouteset(RouteSet routeSet)
	{
		try{
			Dao<RouteSet, Integer> routesetDao= getHelper().getRouteSetDao();
			List<RouteSet> rsetlist=routesetDao.queryForEq("routeset_guid", routeSet.getRoutesetGuid());
				routesetDao.delete(rsetlist);

			Dao<RoutePoint, Integer> routepointDao= getHelper().getRoutePointDao();
			for(RouteSet set:rsetlist){
				List<RoutePoint> rpointlist=routepointDao.queryForEq("parent_routeset", set.getRoutesetId());
				routepointDao.delete(rpointlist);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
			return 0;
	}

	/**
	 * Rethrows rather than returning 1, so saveRouteSet's catch counts the failure and skips the
	 * points, which would otherwise have no parent id.
	 */
	private int saveRouteSetDb(RouteSet routeSet) throws Exception
	{
		try{
			Dao<RouteSet, Integer> routeSetDao=getHelper().getRouteSetDao();
				routeSetDao.create(routeSet);
			return 0;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}


	private int saveRoutePointDb(RoutePoint point) throws Exception
	{
		int resultCode=1;
		try{
			Dao<RoutePoint, Integer> pointDao=getHelper().getRoutePointDao();
			pointDao.create(point);
			resultCode=0;
		}
		catch(Exception e){
		}

		return resultCode;
	}

	/**
	 * Clears only the contragent table, and only if it exists, before saving each contragent. The
	 * result is overwritten on each pass, so it reflects only the last contragent, and an empty
	 * list gives 0.
	 */
	public int saveFullContragentsData(ContragentsGroup group) throws Exception
	{
		int resultCode=0;

		if(getHelper().getContragentDao().isTableExists())
			getHelper().getContragentDao().deleteBuilder().delete();

		for(ContragentDetails det:group.getContragents()){
			resultCode=saveContragentDetailsSt(det);
		}

		return resultCode;
	}

	/**
	 * As in the full save, each iteration overwrites the result, so only the last contragent's
	 * code is returned.
	 */
	public int updateContragentsData(ContragentsGroup group) throws Exception
	{
		int resultCode=0;

		for(ContragentDetails det:group.getContragents()){
			resultCode=updateContragentDetailsSt(det);
		}

		return resultCode;
	}

	/**
	 * If the GUID matches a stored contragent, only debt, name, code and unp are copied onto the
	 * stored row, so its other columns survive. Contracts and trade points are then upserted by
	 * GUID under that stored parent. Contact and network infos are always added as new rows. If
	 * there is no match, the whole graph is inserted as in saveContragentDetailsSt. DAO exceptions
	 * raised outside the helpers propagate to the caller.
	 */
	private int updateContragentDetailsSt(ContragentDetails details) throws Exception
	{
		int resultCode=0;

		PreparedQuery<ContragentDetails> query= getHelper().getContragentDao().queryBuilder().where().eq("contragent_guid", details.getContragentGuid()).prepare();
		ContragentDetails oldContragent=getHelper().getContragentDao().queryForFirst(query);
		if(oldContragent!=null){
			oldContragent.setDebt(details.getDebt());
			oldContragent.setContragentName(details.getName());
			oldContragent.setCode(details.getCode());
			oldContragent.setUnp(details.getUnp());

			getHelper().getContragentDao().update(oldContragent);

			if(details.getContracts()!=null){
				for(ContractDetails contract:details.getContracts()){
					PreparedQuery<ContractDetails> queryContract= getHelper().getContractDao().queryBuilder().where().eq("contract_guid", contract.getGuid()).prepare();
					ContractDetails oldContract=getHelper().getContractDao().queryForFirst(queryContract);
					if(oldContract==null){
						contract.setParent(oldContragent);
						resultCode+= saveContractDetailsDb(contract);
					}
					else{
						// The copied id makes update overwrite the existing contract row, and
						// setParent moves it under the stored contragent.
						contract.dbContractId=oldContract.dbContractId;
						contract.setParent(oldContragent);
						getHelper().getContractDao().update(contract);
					}
				}
			}
			if(details.getTradePoints()!=null)
				for(TradePoint point:details.getTradePoints()){
					PreparedQuery<TradePoint> queryTradePoint= getHelper().getTradingPointDao().queryBuilder().where().eq("tradepoint_guid", point.getGuid()).prepare();
					TradePoint oldPoint=getHelper().getTradingPointDao().queryForFirst(queryTradePoint);
					if(oldPoint==null){
						point.setParent(oldContragent);
						resultCode+= saveTradingPointDb(point);
					}
					else{
						point.dbPointId=oldPoint.dbPointId;
						point.setParent(oldContragent);
						getHelper().getTradingPointDao().update(point);
					}

				}
			if(details.getContactInfo()!=null)
				for(ContactInfo info:details.getContactInfo()){
					info.setParent(oldContragent);
					resultCode+= saveContactInfo(info);
				}
			if(details.getNetworkInfos()!=null)
				for(NetworkInfo info:details.getNetworkInfos()){
					info.setParent(oldContragent);
					resultCode+= saveNetworkInfo(info);
				}


		}
		else
		{
			resultCode += saveContragentDetailsDb(details);
			if(details.getContracts()!=null)
				for(ContractDetails contract:details.getContracts()){
					contract.setParent(details);
					resultCode+= saveContractDetailsDb(contract);
				}
			if(details.getTradePoints()!=null)
				for(TradePoint point:details.getTradePoints()){
					point.setParent(details);
					resultCode+= saveTradingPointDb(point);
				}
			if(details.getContactInfo()!=null)
				for(ContactInfo info:details.getContactInfo()){
					info.setParent(details);
					resultCode+= saveContactInfo(info);
				}
			if(details.getNetworkInfos()!=null)
				for(NetworkInfo info:details.getNetworkInfos()){
					info.setParent(details);
					resultCode+= saveNetworkInfo(info);
				}

		}

		return resultCode;
	}

	/**
	 * The parent is saved first so its children can reference its id. The result is the sum of all
	 * child codes, for example 1 if exactly one contract fails.
	 */
	private int saveContragentDetailsSt(ContragentDetails details) throws Exception
	{
		int resultCode=0;
		resultCode += saveContragentDetailsDb(details);
		if(details.getContracts()!=null)
		for(ContractDetails contract:details.getContracts()){
			contract.setParent(details);
			resultCode+= saveContractDetailsDb(contract);
		}
		if(details.getTradePoints()!=null)
		for(TradePoint point:details.getTradePoints()){
			point.setParent(details);
			resultCode+= saveTradingPointDb(point);
		}
		if(details.getContactInfo()!=null)
			for(ContactInfo info:details.getContactInfo()){
				info.setParent(details);
				resultCode+= saveContactInfo(info);
			}
		if(details.getNetworkInfos()!=null)
			for(NetworkInfo info:details.getNetworkInfos()){
				info.setParent(details);
				resultCode+= saveNetworkInfo(info);
			}
		return resultCode;
	}

	/**
	 * Upsert keyed on contragent_guid. Errors go to Logger with a timestamp and return 1 instead
	 * of being thrown.
	 */
	private int saveContragentDetailsDb(ContragentDetails details) throws Exception
	{
		try{
				Dao<ContragentDetails, Integer> contrDao=getHelper().getContragentDao();
				QueryBuilder<ContragentDetails, Integer> customerQb=contrDao.queryBuilder();
				PreparedQuery<ContragentDetails> prepquery=customerQb.where().eq("contragent_guid", details.getContragentGuid()).prepare();

			List<ContragentDetails> list = contrDao.query(prepquery);
			if(list.size()==0)
				contrDao.create(details);
			else{
				details.dbContragentId=list.get(0).dbContragentId;
				Log.w("DB Contragents", "Updated row number"+details.dbContragentId);
				contrDao.update(details);
			}
			return 0;
		}
		catch(Exception e){
			Logger.log(Logger.formatter.format(new Date())+" - "+e.toString());
			return 1;
		}
	}

	/**
	 * Always inserts, with no GUID check; a failure is logged and returns 1.
	 */
	private int saveContractDetailsDb(ContractDetails details) throws Exception
	{
		int resultCode;
		try{
			Dao<ContractDetails, Integer> contractDao=getHelper().getContractDao();
			contractDao.create(details);
			resultCode=0;
		}
		catch(Exception e){
			Logger.log(Logger.formatter.format(new Date())+" - "+e.toString());
			resultCode=1;
		}

		return resultCode;
	}

	private int saveContactInfo(ContactInfo info) throws Exception
	{
		int resultCode;
		try{
			Dao<ContactInfo, Integer> contactInfoDao=getHelper().getContactInfoDao();
			contactInfoDao.create(info);
			resultCode=0;
		}
		catch(Exception e){
			Logger.log(Logger.formatter.format(new Date())+" - "+e.toString());
			resultCode=1;
		}

		return resultCode;
	}

	private int saveNetworkInfo(NetworkInfo info) throws Exception
	{
		int resultCode;
		try{
				Dao<NetworkInfo, Integer> networkInfoDao=getHelper().getNetworkInfoDao();
				networkInfoDao.create(info);
			resultCode=0;
		}
		catch(Exception e){
			Logger.log(Logger.formatter.format(new Date())+" - "+e.toString());
			resultCode=1;
		}

		return resultCode;
	}

	/**
	 * Upsert keyed on tradepoint_guid, following the same copy-id-then-update pattern as
	 * contragents.
	 */
	private int saveTradingPointDb(TradePoint point) throws Exception
	{
		try{

				Dao<TradePoint, Integer> trPointDao=getHelper().getTradingPointDao();

				QueryBuilder<TradePoint, Integer> trPointQb=trPointDao.queryBuilder();
				PreparedQuery<TradePoint> prepquery=trPointQb.where().eq("tradepoint_guid", point.getGuid()).prepare();

				List<TradePoint> list = trPointDao.query(prepquery);
				if(list.size()==0)
					trPointDao.create(point);
				else{
					point.dbPointId=list.get(0).dbPointId;
					Log.w("DB TradePoint", "Updated row number"+point.dbPointId);
					trPointDao.update(point);
				}

			return 0;
		}
		catch(Exception e){
			Logger.log(Logger.formatter.format(new Date())+" - "+e.toString());
			return 1;
		}
	}



	/**
	 * Returns 0 when no point has visited = 1, -1 when any has, and 1 if the query throws. For
	 * example, three points with one visited give -1.
	 */
	public int checkDBRoutesOnSelected()
	{
		int resultCode=1;
		try{

				Dao<RoutePoint, Integer> rPointDao=getHelper().getRoutePointDao();
				QueryBuilder<RoutePoint, Integer> rPointQb=rPointDao.queryBuilder();
				PreparedQuery<RoutePoint> prepquery=rPointQb.where().eq("visited", 1).prepare();
			List<RoutePoint> list = rPointDao.query(prepquery);
			resultCode = (list.size() == 0) ? 0 : -1;
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return resultCode;
	}

	/**
	 * A single helper instance is reused by all methods until releaseHelper clears it.
	 */
	private MyOpenHelper getHelper(){
		if(databaseHelper==null)
			databaseHelper = OpenHelperManager.getHelper(context, MyOpenHelper.class);
			return databaseHelper;
	}

	/**
	 * Releases only a helper that was actually obtained. Setting the field to null makes the next
	 * getHelper acquire a fresh one.
	 */
	public void releaseHelper(){

		if(databaseHelper!=null)
			OpenHelperManager.releaseHelper();
		databaseHelper=null;
	}

	/**
	 * Sets visited to 1 with the current time, or to 0 with a null time. When no row has this _id,
	 * get(0) throws IndexOutOfBoundsException, which this catch does not handle.
	 */
	public void setRoutePointChecked(boolean isChecked,int routepointID){
		try{

				Dao<RoutePoint, Integer> daoPoint=getHelper().getRoutePointDao();
				QueryBuilder<RoutePoint, Integer> builder=daoPoint.queryBuilder();
				PreparedQuery<RoutePoint> prepquery=builder.where().eq("_id", routepointID).prepare();
			RoutePoint rPoint = daoPoint.query(prepquery).get(0);
			rPoint.visited = isChecked ? 1 : 0;
			if(isChecked)
				rPoint.setVisitedTime(new Date(System.currentTimeMillis()));
			else
				rPoint.setVisitedTime(null);
			daoPoint.update(rPoint);
		}
		catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * Reports visited == 1 for the row with this _id. Any error, including a missing row, returns
	 * false, so the initial true is never returned.
	 */
	public boolean getRoutePointChecked(int routepointID){
		boolean isChecked=true;
		try{

				Dao<RoutePoint, Integer> routePointDao=getHelper().getRoutePointDao();
				QueryBuilder<RoutePoint, Integer> builder=routePointDao.queryBuilder();
				PreparedQuery<RoutePoint> prepquery=builder.where().eq("_id", routepointID).prepare();
			RoutePoint rPoint = routePointDao.query(prepquery).get(0);
			isChecked = (rPoint.visited == 1);
		}
		catch(Exception e){
			e.printStackTrace();
			isChecked=false;
		}

	return isChecked;
	}


}
