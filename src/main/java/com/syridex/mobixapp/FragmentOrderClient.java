/*
 * Backs the client part of an order screen: it shows the chosen stock, contragent, trade point,
 * order date and comment, and lets the user change or clear each one. Starting values come from
 * the stock table when it holds a single row, from fields of the hosting OrderActivity and from
 * the stored order. Because the instance is retained, these values are read only on the first view
 * creation. Later choices arrive through onActivityResult or the delete buttons, which update a
 * field, set flagEdited and call restoreSavedValues to redraw the labels from the database. One
 * lazily acquired ORMLite helper serves every query and is released in onDestroy.
 */
package com.syridex.mobixapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.Order;
import com.syridex.mobixapp.data.Stock;
import com.syridex.mobixapp.data.TradePoint;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FragmentOrderClient extends Fragment {
	/**
	 * Request codes passed to startActivityForResult by the chooser buttons and matched again in
	 * onActivityResult.
	 */
	public static final int RESULT_STOCKS = 2;
	public static final int RESULT_CONTRAGENT = 10;
	public static final int RESULT_OBJECTS = 5;
	/**
	 * The last point shown by restoreSavedValues. It is only written when idObject is positive and
	 * is cleared by the delete button.
	 */
	public int shownObjectId = -1;
	DatePicker dp;
	Button changeDate;
	TextView date;
	/**
	 * A value of 0 or less means no stock, and restoreSavedValues then shows the default label;
	 * the delete button sets -1 and a result without the extra gives 0.
	 */
	int idStock = 0;
	/**
	 * Guards the reads from the activity and the stored date so that they run once; onCreateView
	 * clears it after the first pass.
	 */
	boolean firstLaunch = true;
	/**
	 * Both GUIDs start at the same string, and comparisons with it decide whether a database
	 * lookup is run.
	 */
	String contragentGUID = "00000000-00000000-00000000-00000000-00000000", objectGUID = "00000000-00000000-00000000-00000000-00000000";
	String commentText = "";
	/**
	 * Set on stock, contragent and point changes, on clearing any of them and on comment edits;
	 * picking a date does not set it.
	 */
	boolean flagEdited = false;
	/**
	 * idObject starts at 0 and is filled from a GUID lookup or a result; an idOrder of -1 skips
	 * loading the stored order.
	 */
	int idObject, idOrder;
	/**
	 * The date dialog changes this object in place, so the change-date listener always passes the
	 * current date.
	 */
	Date ordDat = new Date();
	View mainView;
	MyOpenHelper databaseHelper = null;

	/**
	 * The three getters read ordDat rather than a picker; the month follows Calendar.MONTH and is
	 * zero-based, so March gives 2.
	 */
	int getDomFromPicker() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(ordDat);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	int getMonthFromPicker() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(ordDat);
		return cal.get(Calendar.MONTH);
	}

	int getYearFromPicker() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(ordDat);
		return cal.get(Calendar.YEAR);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.w("FragmentClient", "onCreateView");
		// Keeps the fields across configuration changes, so onCreateView runs again on rotation
		// with the earlier values still set.
		setRetainInstance(true);
		mainView = inflater.inflate(R.layout.fragment_order_client, container,
				false);
		// The cast requires the host to be an OrderActivity, whose fields supply the initial
		// GUIDs, stock, order id and blocked state.
		final OrderActivity activity = (OrderActivity) getActivity();

		date = (TextView) mainView.findViewById(R.id.orderDate);
		date.setText("Дата: " +
				new SimpleDateFormat("dd.MM.yyyy").format(ordDat));
		changeDate = (Button) mainView.findViewById(R.id.buttonChangeDate);
		changeDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseDate(ordDat);

			}
		});
		PreparedQuery prepQuery;
		try {
			prepQuery = getHelper().getStockDao().queryBuilder()
					.prepare();
			List<Stock> tp = getHelper().getStockDao().query(prepQuery);
			// Only when the stock table holds exactly one row is that stock preselected; an
			// idStock from the activity can still replace it below.
			if (tp.size() == 1) {
				idStock = tp.get(0).dbGoodId;
				flagEdited = true;
				restoreSavedValues();
			}
			System.out.println("list created");
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// restoring information only in first time creation, not in rotation
		if (firstLaunch) {
			// take the GUIDs and the stock id handed over to the activity
			String guidContragent = activity.guidContragent;
			String guidObject = activity.guidObject;
			// This local hides the field, so the assignment below copies the activity's value into
			// the field only when it differs from -1.
			int idStock = activity.idStock;
			if (idStock != -1)
				this.idStock = idStock;
			/*
			 * restore GUIDs of contragent and object from the activity
			 */
			if (!guidContragent.equals("00000000-00000000-00000000-00000000-00000000")) {
				contragentGUID = guidContragent;
			}
			if (!guidObject.equals("00000000-00000000-00000000-00000000-00000000")) {
				objectGUID = guidObject;
				try {
					prepQuery = getHelper().getTradingPointDao()
							.queryBuilder().where()
							.eq("tradepoint_guid", objectGUID)
							.prepare();
					// The trade point found by GUID gives both the label text and the database id
					// kept in idObject.
					TradePoint tp = (TradePoint) getHelper().getTradingPointDao()
							.queryForFirst(prepQuery);
					if (tp != null) {
						String addr = tp.getName();
						idObject = ((TradePoint) getHelper()
								.getTradingPointDao().queryForFirst(prepQuery)).dbPointId;
						((TextView) mainView.findViewById(R.id.chosenObject))
								.setText(addr);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// Taken only on first launch; a retained instance keeps the id it had.
			idOrder = activity.idOrder;
		}
		/*
		 * set values
		 */
		if (idOrder != -1) {
			try {
				PreparedQuery<Order> pr = getHelper().getOrderDao()
						.queryBuilder()
						.where()
						.eq("_id", idOrder)
						.prepare();
				Order ord = getHelper().getOrderDao().queryForFirst(pr);
				String d = ord.getDate();
				date.setText("Дата: " + d);
				// the stored date is taken once, so a date picked later is kept on a new view
				if (firstLaunch)
					ordDat = new SimpleDateFormat("dd.MM.yyyy").parse(d);
			} catch (SQLException | ParseException e) {
				e.printStackTrace();
			}
		}
		firstLaunch = false;
		// Runs before the comment watcher is added, so filling in the stored comment does not set
		// flagEdited.
		restoreComment();
		Button choseStock = (Button) mainView
				.findViewById(R.id.buttonChooseStock);
		choseStock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(),
						StocksActivity.class);
				intent.putExtra(StocksActivity.RESULT_ATTRIBUTE, true);
				startActivityForResult(intent, RESULT_STOCKS);
			}

		});
		Button choseContragent = (Button) mainView
				.findViewById(R.id.buttonChooseContragent);
		choseContragent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(),
						ContragentsActivity.class);
				intent.putExtra(ContragentsActivity.RESULT_ATTRIBUTE, true);
				startActivityForResult(intent, RESULT_CONTRAGENT);
			}

		});

		Button choseObject = (Button) mainView
				.findViewById(R.id.buttonChooseObject);
		choseObject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(),
						ObjectsActivity.class);
				intent.putExtra(ObjectsActivity.RESULT_ATTRIBUTE, true);
				// The current contragent GUID goes to the objects list under the key cont.
				intent.putExtra("cont", contragentGUID);
				if (contragentGUID != "00000000-00000000-00000000-00000000-00000000") {
					startActivityForResult(intent, RESULT_OBJECTS);
				} else {
					Toast.makeText(getActivity(),
							"Сначала выберите контрагента", Toast.LENGTH_SHORT)
							.show();
				}

			}

		});
		Button deleteStock = (Button) mainView
				.findViewById(R.id.buttonDeleteStock);
		deleteStock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting -1 makes restoreSavedValues fall back to the default stock label.
				idStock = -1;
				flagEdited = true;
				restoreSavedValues();
			}

		});
		Button deleteContragent = (Button) mainView
				.findViewById(R.id.buttonDeleteContragent);
		deleteContragent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				contragentGUID = "00000000-00000000-00000000-00000000-00000000";
				flagEdited = true;
				restoreSavedValues();
			}

		});
		Button deleteObject = (Button) mainView
				.findViewById(R.id.buttonDeleteObject);
		deleteObject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dropObject();
				flagEdited = true;
				restoreSavedValues();
			}

		});
		EditText comment = (EditText) mainView
				.findViewById(R.id.editTextComment);
		// Only afterTextChanged is used; it keeps commentText equal to the field's text and marks
		// the order edited.
		comment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				flagEdited = true;
				if (s != null) {
					commentText = s.toString();
				}
			}
		});
		// A blocked order disables every control that could change the date, the chosen items or
		// the comment.
		if (activity.isBlocked) {
			changeDate.setEnabled(false);
			choseStock.setEnabled(false);
			choseContragent.setEnabled(false);
			deleteStock.setEnabled(false);
			deleteContragent.setEnabled(false);
			choseObject.setEnabled(false);
			deleteObject.setEnabled(false);
			comment.setEnabled(false);
		}
		// Runs after the first-launch values and any retained fields are set, so every label
		// matches the current state.
		restoreSavedValues();
		return mainView;
	}

	/** The GUID is cleared too, so restoreSavedValues does not look the point up again. */
	private void dropObject() {
		idObject = -1;
		shownObjectId = -1;
		objectGUID = "00000000-00000000-00000000-00000000-00000000";
	}

	private void restoreComment() {
		try {
			// A missing order, or one with a null comment, leaves commentText and the field as
			// they were.
			Order ord = getHelper().getOrderDao().queryForId(idOrder);
			if (ord != null) {
				if (ord.getComment() != null) {
					commentText = ord.getComment();
					Log.w("comment", commentText);
					((EditText)mainView.findViewById(R.id.editTextComment)).setText((commentText));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void chooseDate(Date d) {
		View filtersDialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_date, null);
		// The dialog's listener writes the chosen date back into ordDat and the date label.
		final Dialog filtersDialog = new Dialog(mainView.getContext());
		filtersDialog.setTitle("Выбор даты");
		filtersDialog.setContentView(filtersDialogView);
		filtersDialog.setCancelable(true);
		filtersDialog.show();
		final DatePicker datePickerStart = (DatePicker) filtersDialogView
				.findViewById(R.id.dpPicker1);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Opens the picker on the date passed in.
		datePickerStart.updateDate(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		Button btnChangeFilters = (Button) filtersDialogView
				.findViewById(R.id.btnChangePeriod);
		btnChangeFilters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar calendar = Calendar.getInstance();
				// Only the year, month and day are set, so the hour and minute stay those of the
				// moment of the click.
				calendar.set(datePickerStart.getYear(),
						datePickerStart.getMonth(),
						datePickerStart.getDayOfMonth());
				// Changing the existing Date rather than replacing it keeps the reference held by
				// the change-date listener valid.
				ordDat.setTime(calendar.getTime().getTime());
				date.setText("Дата: " +
						new SimpleDateFormat("dd.MM.yyyy").format(ordDat));
				filtersDialog.dismiss();
			}
		});
	}

	private void restoreSavedValues() {
		// Each of the three sections below redraws one label, either from the database or with its
		// default text.
		if (idStock > 0) {
			try {
				final Stock s = getHelper().
						getStockDao()
						.queryForId(
								idStock);
				String good = s.getTitle();
				((TextView) mainView.findViewById(R.id.chosenStock))
						.setText(good);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			((TextView) mainView.findViewById(R.id.chosenStock))
					.setText(R.string.chosen_stock);
		}
		// A positive id loads the name by primary key; otherwise the GUID, if it differs from the
		// starting value, is used to find the point.
		if (idObject >0) {
			try {
				final TradePoint s = getHelper().
						getTradingPointDao().
						queryForId(idObject);
				String good = s.getName();
				((TextView) mainView.findViewById(R.id.chosenObject)).setText(good);
				// The field shownObjectId is set only after the point's name has been read.
				shownObjectId = idObject;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			((TextView) mainView.findViewById(R.id.chosenObject)).setText("Выбранный объект");
			if (!objectGUID.equals("00000000-00000000-00000000-00000000-00000000")) {
				try {
					PreparedQuery<TradePoint> prepQuery = getHelper()
							.getTradingPointDao().queryBuilder().where()
							.eq("tradepoint_guid", objectGUID)
							.prepare();
					TradePoint tp = getHelper().getTradingPointDao()
							.queryForFirst(prepQuery);
					if (tp != null) {
						String addr = tp.getName();
						// Storing the id found by GUID means the next call takes the primary-key
						// branch and sets shownObjectId.
						idObject = getHelper().getTradingPointDao()
								.queryForFirst(prepQuery).dbPointId;
						((TextView) mainView.findViewById(R.id.chosenObject)).setText(addr);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				((TextView) mainView.findViewById(R.id.chosenObject)).setText("Выбранный объект");
			}

		}
		// When the contragent is not found, the label keeps whatever text it already had.
		if (!contragentGUID.equals("00000000-00000000-00000000-00000000-00000000")) {

			try {
				PreparedQuery<ContragentDetails> query = getHelper()
						.getContragentDao()
						.queryBuilder()
						.where()
						.eq("contragent_guid", contragentGUID)
						.prepare();
				final ContragentDetails s = getHelper().
						getContragentDao()
						.queryForFirst(query);
				if (s != null) {
					String good = s.getName();
					((TextView) mainView.findViewById(R.id.chosenContragent)).setText(good);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			((TextView) mainView.findViewById(R.id.chosenContragent)).setText(R.string.chosen_contragent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.w("OrderActivity", "check result");
		switch (requestCode) {
			case RESULT_STOCKS:
				if (resultCode == Activity.RESULT_OK) {
					// A result without the extra gives 0, which restoreSavedValues shows as no
					// stock.
					idStock = data.getIntExtra(StocksActivity.RESULT_ATTRIBUTE,
							0);
					flagEdited = true;
					restoreSavedValues();
				}
				break;
			case RESULT_CONTRAGENT:
				if (resultCode == Activity.RESULT_OK) {
					contragentGUID = "";
					contragentGUID = data
							.getStringExtra(ContragentsActivity.RESULT_ATTRIBUTE);
					// The trade point belongs to the contragent before, so it is dropped.
					dropObject();
					flagEdited = true;
					restoreSavedValues();
				}
				break;
			case RESULT_OBJECTS:
				if (resultCode == Activity.RESULT_OK) {
					// The returned id goes straight to idObject; objectGUID is not changed here.
					idObject = data.getIntExtra(
							ObjectsActivity.RESULT_ATTRIBUTE, 0);
					flagEdited = true;
					restoreSavedValues();
				}
				break;
			default:
				break;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases only a helper that getHelper actually acquired, so calls to getHelper and
		// releaseHelper stay paired.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Created lazily on first use and kept for the life of the fragment; onDestroy releases it.
	 */
	MyOpenHelper getHelper() {
		// The first call needs an attached activity to obtain the application context.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity()
					.getApplicationContext(), MyOpenHelper.class);
		}
		return databaseHelper;
	}
}
