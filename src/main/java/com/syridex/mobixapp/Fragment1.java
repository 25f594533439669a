/*
 * Shows one contragent's details, found by the "contragentGuid" fragment argument. onCreateView
 * finds the ContragentDetails row by GUID, then its ContactInfo and NetworkInfo rows by its
 * database id, and fills the TextViews. If nothing is found or a query fails, the fields keep
 * their layout text. The helper is obtained lazily through the Context saved in onAttach and
 * released in onDestroy.
 */
package com.syridex.mobixapp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContactInfo;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.NetworkInfo;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class Fragment1 extends Fragment {
	Context act;

	MyOpenHelper databaseHelper = null;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so act is set by the time getHelper needs it.
		act = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inf, container, savedInstanceState);

		String contrGuidValue = getArguments().getString("contragentGuid");
		View view = inf.inflate(R.layout.fragment1, null);

		ContragentDetails contrDet = null;
		List<ContactInfo> contacts = Collections.emptyList();
		List<NetworkInfo> networks = Collections.emptyList();
		try {

			Dao<ContragentDetails, Integer> contrDao = getHelper()
					.getContragentDao();
			QueryBuilder<ContragentDetails, Integer> qBuilder = contrDao
					.queryBuilder();
			PreparedQuery prepQuery = qBuilder.where()
					.eq("contragent_guid", contrGuidValue).prepare();
			// Takes the first row with this GUID, or null when there is none.
			contrDet = contrDao.queryForFirst(prepQuery);

			if (contrDet != null) {
				// Child rows link to the contragent through parent_contragent, which holds
				// dbContragentId.
				prepQuery = getHelper().getContactInfoDao().queryBuilder().where().eq("parent_contragent", contrDet.dbContragentId).prepare();
				contacts = getHelper().getContactInfoDao().query(prepQuery);

				prepQuery = getHelper().getNetworkInfoDao().queryBuilder().where().eq("parent_contragent", contrDet.dbContragentId).prepare();
				networks = getHelper().getNetworkInfoDao().query(prepQuery);
			}

		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		TextView etKontragent = (TextView) view.findViewById(R.id.etKontragent);
		TextView etUnp = (TextView) view.findViewById(R.id.etUnp);
		TextView etJurAddress = (TextView) view.findViewById(R.id.etJurAddress);
		TextView etNetwork = (TextView) view.findViewById(R.id.etNetwork);
		TextView etBankAccount = (TextView) view
				.findViewById(R.id.etBankNumber);
		TextView etBankName = (TextView) view.findViewById(R.id.etBankName);
		TextView etBankAddress = (TextView) view
				.findViewById(R.id.etBankAddress);
		TextView etBankCode = (TextView) view.findViewById(R.id.etBankCode);
		TextView etComment = (TextView) view.findViewById(R.id.etComment);
		TextView etDebt = (TextView) view.findViewById(R.id.etDebt);

		if (contrDet != null) {
			etKontragent.setText(contrDet.getName());
			etUnp.setText(contrDet.getUnp());
			// Contacts of type "Адрес" (address) fill etJurAddress and "Телефон" (phone) fill
			// etBankAccount; other types are ignored, and a later contact of the same type
			// overwrites an earlier one.
			for (ContactInfo item : contacts) {
				if (item.getType().equals("Адрес"))
					etJurAddress.setText(item.getValue());
				else if (item.getType().equals("Телефон"))
					etBankAccount.setText(item.getValue());
			}

			// Each network overwrites the field, so only the last one in query order is shown.
			for (NetworkInfo item : networks) {
				etNetwork.setText(item.getNetworkName());
			}
			etComment.setText(contrDet.getComments());
			// Double.toString always shows a fraction, e.g. a debt of 1500 is shown as "1500.0".
			String debtString = Double.toString(contrDet.getDebt());
			etDebt.setText(debtString);

		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	MyOpenHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(act,
					MyOpenHelper.class);
		}
		return databaseHelper;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Делаем закрытие подключения в onDestroy.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
}
