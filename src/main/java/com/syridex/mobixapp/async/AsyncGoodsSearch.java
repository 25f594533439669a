/*
 * Lists goods for GoodsActivity in the background from one query. The query's sort order comes
 * from sortType, with optional search text and the inStock and withPrices filters of the shared
 * FilterGoods.INSTANCE. Each row becomes a map handed to fillInLv. Without search text, only rows
 * whose parent path fits currentDirectory are kept; with search text, rows from every directory
 * are shown. The helper is taken lazily and released in onPostExecute.
 */
package com.syridex.mobixapp.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.syridex.mobixapp.GoodsActivity;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.SingleGood;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AsyncGoodsSearch extends AsyncTask<Integer, Void, List> {

	private final Context context;
	private final GoodsActivity activity;
	private final String searchCondition;
	/**
	 * One of GoodsActivity's SORT_BY constants; any other value leaves the order unset.
	 */
	private final int sortType;

	String currentDirectory = "";

	private MyOpenHelper databaseHelper = null;

	public AsyncGoodsSearch(Context context, GoodsActivity activity,
							String searchCondition, int sortType, String dir) {
		this.context = context;
		this.searchCondition = searchCondition;
		this.sortType = sortType;
		this.activity = activity;
		this.currentDirectory = dir;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List doInBackground(Integer... params) {
		QueryBuilder<SingleGood, Integer> qBuilder;
		List qList = null;
		try {
			int clauseC = 0;
			qBuilder = getHelper().getGoodDao().queryBuilder();
			qBuilder.selectColumns("_id", "code", "title", "barcode", "amount", "isGroup", "good_parent");
			if (sortType == GoodsActivity.SORT_BY_TITLE) {
				qBuilder.orderBy("title", true);
			} else if (sortType == GoodsActivity.SORT_BY_ARTICLE) {
				qBuilder.orderBy("article", true);
			} else if(sortType == GoodsActivity.SORT_BY_AMOUNT){
				// Amount sorts descending, unlike the other two orders.
				qBuilder.orderBy("amount", false);
			}
			Where<SingleGood, Integer> where = null;
			// A non-empty text is a substring match on article or barcode when sorting by article,
			// and on title or barcode otherwise.
			if (!searchCondition.equals("")) {
				where = qBuilder.where();
				if (sortType == GoodsActivity.SORT_BY_ARTICLE) {//TODO возможно, стоит проверить!
					where.or(where.like("article", new SelectArg("%"
									+ searchCondition + "%")),
							where.like("barcode", new SelectArg("%"
									+ searchCondition + "%")));
				} else {

					where.or(where.like("title", new SelectArg("%" + searchCondition + "%")),
							where.like("barcode", new SelectArg("%" + searchCondition + "%")));
				}
				clauseC++;
			}

			// The first clause creates the Where; a later one is joined to the existing clauses
			// with and.
			if (GoodsActivity.FilterGoods.INSTANCE.inStock) {
				//TODO проверить на правильность
				if (clauseC == 0) {
					where = qBuilder.where();
					where.gt("amount", 0);
					clauseC++;
				} else {
					where.and(where, where.gt("amount", 0));
				}
			} if (GoodsActivity.FilterGoods.INSTANCE.withPrices) {
				//TODO проверить на правильность
				if (clauseC == 0) {
					where = qBuilder.where();
					where.eq("with_prices", true);
					clauseC++;
				} else {
					where.and(where, where.eq("with_prices", true));
				}
			}


			List<SingleGood> listGoods = getHelper().getGoodDao().query(
					qBuilder.prepare());
			qList = new ArrayList();

			for (SingleGood i : listGoods) {
				// Directory filtering applies only when there is no search text.
				if(!isParent(i.getParent(), currentDirectory) && searchCondition.equals(""))
					continue;
				HashMap<String, Serializable> grMap = new HashMap<String, Serializable>();
				grMap.put("code", i.getCode());
				grMap.put("title", i.getTitle());
				// The "article" key is filled with the barcode.
				grMap.put("article", i.getBarcode());
				if (i.isGroup()) {//folder
					// Groups show a folder label in place of an amount.
					grMap.put("amount", "Папка");
				} else {
					grMap.put("amount", i.getAmount());
				}
				grMap.put("id", i.dbGoodId);
				qList.add(grMap);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// After a failure an empty list is returned, so onPostExecute shows the no-results
			// toast.
			qList = new ArrayList<HashMap<String, Serializable>>();
		}


		return qList;
	}

	/**
	 * When the directory has no slash, it is compared with the first segment of the parent path;
	 * otherwise the whole directory string is compared with that segment. With parent "12/34",
	 * directory "12" matches but "12/34" does not.
	 */
	private boolean isParent(String parent, String directory) {
		String []parentParts = parent.split("/");
		String []directoryParts = directory.split("/");
		String dirKey = directoryParts.length == 1 ? directoryParts[0]: directory;
		return parentParts[0].equals(dirKey);
	}

	@Override
	protected void onPostExecute(List result) {
		activity.fillInLv(result);

		if (result.size() == 0) {
			Toast.makeText(
					context,
					"Не найдено элементов, удовлетворяющих поиску",
					Toast.LENGTH_LONG).show();
		}

		// Releases the single helper reference getHelper took during this run.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	private MyOpenHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(context,
					MyOpenHelper.class);
		}
		return databaseHelper;
	}

}
