/*
 * Shows the questions of one survey, loaded by id from the ORMLite database, as an editable list
 * and writes the answers back. onCreate reads the survey id and the editable flag from the intent.
 * It then queries the Questionnaire rows whose parent is that survey, shows the contragent name,
 * and lets generateHashmap turn the questions into maps that fillInLv binds to a SimpleAdapter.
 * Each row's MyTextWatcher copies typed text into both listQuestions and the adapter's map, so the
 * finish button only has to persist listQuestions. The editable flag disables the buttons and
 * reply fields and decides whether back asks for confirmation, and a layout listener hides the
 * button row while the soft keyboard is up.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.Questionnaire;
import com.syridex.mobixapp.data.Survey;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expects the extras ID (survey id, default 0) and EDITABLE (default true); finishes with
 * RESULT_OK after a save or RESULT_CANCELLED_FILLING_IN after a confirmed exit.
 */
public class CreateSurveyActivity extends Activity {
	static final String ID = "id";
	static final String EDITABLE = "editable";
	int surveyID = 0;
	/**
	 * MyTextWatcher writes replies into these same objects, and the finish button persists exactly
	 * this list.
	 */
	List<Questionnaire> listQuestions = new ArrayList<Questionnaire>();
	MyOpenHelper databaseHelper;
	boolean editable = true;
	static final String RESULT_ID = "Result_id";
	/**
	 * Custom result codes start above RESULT_FIRST_USER so they stay apart from the platform's own
	 * result codes.
	 */
	static final int RESULT_SEND_TO_SERVER = RESULT_FIRST_USER + 1;
	static final int RESULT_CANCELLED_FILLING_IN = RESULT_FIRST_USER + 2;
	String contragentGUID = "00000000-0000-0000-0000-000000000000";

	/*
	 * Builds the list of maps (question, reply, id) that backs the
	 * SimpleAdapter of the questions list.
	 */
	public void generateHashmap() {
		// The keys match the from array in fillInLv, and a null reply is stored as an empty
		// string.
		List<HashMap<String, Serializable>> list = new ArrayList<HashMap<String, Serializable>>();
		for (Questionnaire q : listQuestions) {
			HashMap<String, Serializable> map = new HashMap<String, Serializable>();
			map.put("question", q.getText());
			map.put("id", q.dbQuestionId);
			if (q.getReply() == null)
				map.put("reply", "");
			else
				map.put("reply", q.getReply());
			list.add(map);
		}
		// The list built here is shared with the adapter and with every MyTextWatcher, which
		// updates its "reply" entries in place.
		fillInLv(list);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_survey);
		ActionBar aBar = getActionBar();
		if (aBar != null)
			aBar.setHomeButtonEnabled(true);
		surveyID = getIntent().getIntExtra(ID, 0);
		editable = getIntent().getBooleanExtra(EDITABLE, true);
		Log.w("SurveyID", surveyID + "");

		try {
			// Questions are matched on their foreign "parent" field against the survey entity
			// fetched by surveyID.
			listQuestions = getHelper().getQuestionDao().queryBuilder()
					.where()
					.eq("parent",
							getHelper().getSurveyDao().queryForId(surveyID))
					.query();
			// Must run before restoreSavedValues, which reads contragentGUID.
			contragentGUID = getHelper().getSurveyDao().queryForId(surveyID)
					.getContragentGuid();

			// If any query above throws, generateHashmap is skipped and no adapter is ever set on
			// the list.
			restoreSavedValues();
			generateHashmap();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Make end buttons not working (depends on "editable")
		Button surveyOver = (Button) findViewById(R.id.buttonSurveyOver);
		surveyOver.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Every question is updated whether edited or not; an SQLException stops the
					// loop, keeps updates already written, shows an error toast and leaves the
					// activity open.
					for( Questionnaire question: listQuestions){
						getHelper().getQuestionDao().update(question);
					}
					
					Survey survey = getHelper().getSurveyDao().queryForId(surveyID) ;
					getHelper().getSurveyDao().update(survey);
					Toast.makeText(getApplicationContext(),
							"Ответы успешно записаны в БД", Toast.LENGTH_LONG)
							.show();
					setResult(RESULT_OK);
					finish();
				} catch (SQLException e) {
					Toast.makeText(getApplicationContext(),
							"Ошибка записи вопросов в БД", Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}

			}
		});
		
		Button surveyOverAndSend = (Button) findViewById(R.id.buttonSurveyOverAndSend);
		surveyOverAndSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),
						"Функция недоступна в демо-версии", Toast.LENGTH_LONG)
						.show();
			}
		});
		// In read-only mode both finish buttons stay visible but cannot be pressed.
		if (editable == false) {
			surveyOver.setEnabled(false);
			surveyOverAndSend.setEnabled(false);
		}
		
		// Keyboard visible code
		final View rootView = getWindow().getDecorView().getRootView();
		// Treats the keyboard as open when the hidden part of the window exceeds a third of the
		// root height; e.g. height 1920 with visible frame 0..1000 gives 920 > 640, so tableRow is
		// hidden.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						rootView.getWindowVisibleDisplayFrame(r);
						int screenHeight = rootView.getHeight();

						// r.bottom is the position above soft keypad or
						// device button(if any)
						int keypadHeight = screenHeight - (r.bottom - r.top);

						if (keypadHeight > screenHeight / 3) {
							// keyboard is opened
							Log.w("Keyboard", "keyboard visible");
							findViewById(R.id.tableRow)
									.setVisibility(View.GONE);
						} else {
							// keyboard is closed
							findViewById(R.id.tableRow).setVisibility(
									View.VISIBLE);
							Log.w("Keyboard", "keyboard hidden");
						}
					}
					

				});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is routed through onBackPressed so the exit confirmation applies, and the item is
		// always reported as handled.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	/**
	 * Looks up the first ContragentDetails row with the stored contragent_guid and shows its name;
	 * otherwise shows the chosen_contragent string resource.
	 */
	private void restoreSavedValues() {
		if (!(contragentGUID.equals("00000000-0000-0000-0000-000000000000"))) {
			try {
				PreparedQuery<ContragentDetails> preparedQuery = getHelper()
						.getContragentDao().queryBuilder().where()
						.eq("contragent_guid", contragentGUID)
						.prepare();
				ContragentDetails contragent = getHelper().getContragentDao()
						.queryForFirst(preparedQuery);
				// A GUID with no local row shows the same prompt as no contragent.
				((TextView) findViewById(R.id.chosenContragent)).setText(contragent != null
						? contragent.getName() : getString(R.string.chosen_contragent));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else
			((TextView) findViewById(R.id.chosenContragent))
					.setText(R.string.chosen_contragent);
	}

	@Override
	public void onBackPressed() {
		// Only editable surveys ask before leaving; the negative button just closes the dialog and
		// keeps the activity open.
		if (editable == true) {
			new AlertDialog.Builder(CreateSurveyActivity.this)
					.setTitle("Выйти из вопросов")
					.setMessage(
							"Вы уверены, что хотите выйти? Ответы на вопросы могут быть утеряны.")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(RESULT_CANCELLED_FILLING_IN);
									finish();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// else do nothing
								}
							})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else
			finish();
	}

	/**
	 * Shared by all rows: isHandlerRunning and runningInHandlerReply record the single pending
	 * delayed focus request and the EditText it targets.
	 */
	Handler handler = new Handler();
	boolean isHandlerRunning = false;
	EditText runningInHandlerReply;

	/** Fill in listView with data **/
	public void fillInLv(final List<HashMap<String, Serializable>> list) {
		// The from keys and to ids pair by position: question to tvQuestion, reply to editText, id
		// to tvFieldID.
		String[] from = { "question", "reply", "id" };
		int[] to = { R.id.tvQuestion, R.id.editText, R.id.tvFieldID };

		/*
		 * SimpleAdapter is extended because the rows contain EditTexts that
		 * the user can scroll and edit, so the default click handling is not
		 * enough.
		 */
		SimpleAdapter sd = new SimpleAdapter(this, list,
						R.layout.question_row, from, to) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// super.getView binds the current map values, including the latest reply, each
				// time a row is shown or reused.
				final View view = super.getView(position, convertView, parent);
				view.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning false lets the touch continue to the view's normal handling
						// after focus is requested.
						v.requestFocusFromTouch();
						Log.w("onTouch", "1");
						return false;
					}
				});

				final EditText reply = (EditText) view
						.findViewById(R.id.editText);
				// A new watcher is made on every getView call, tied to this position and this
				// EditText.
				final MyTextWatcher watcher = new MyTextWatcher(position, list,
						reply);

				Log.w("reply autofill" + position, reply.getText().toString());
				// On gaining focus it posts a request to refocus this reply after 200 ms, unless a
				// request for a different reply is still pending.
				reply.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							Log.w("isHandlerRunning",
									Boolean.toString(isHandlerRunning));

							if ((isHandlerRunning == false)
									|| (runningInHandlerReply.equals(reply))
									|| (runningInHandlerReply == null)) {
								isHandlerRunning = true;
								runningInHandlerReply = reply;
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										reply.requestFocus();
										isHandlerRunning = false;
									}
								}, 200);
							}

							// The watcher is attached only while the field is focused and removed
							// when focus leaves, so text set during binding is not copied back as
							// an edit.
							reply.addTextChangedListener(watcher);
						} else
							reply.removeTextChangedListener(watcher);
					}
				});

				reply.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						reply.requestFocus();
						Log.w("onClick", "1");
					}
				});

				if (editable == false) // Replies can't be edited in read-only mode
					reply.setEnabled(false);

				return view;
			}
		};

		ListView lv = (ListView) findViewById(R.id.lvQuestions);
		lv.setAdapter(sd);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Lazily obtains the shared helper from OpenHelperManager on first use and reuses it
	 * afterwards.
	 */
	private MyOpenHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					MyOpenHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Copies typed text from one row's EditText into both the Questionnaire at that position and
	 * the adapter's map.
	 */
	class MyTextWatcher implements TextWatcher {

		int position;
		List<HashMap<String, Serializable>> list;
		EditText reply;

		MyTextWatcher(int p, List<HashMap<String, Serializable>> l, EditText e) {
			position = p;
			list = l;
			reply = e;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.w("EditText", s.toString() + " was typed into " + position);
			boolean editTextFocus = reply.isFocused();
			Log.w("EditTextFocused", Boolean.toString(reply.isFocused()));

			// Only focused edits are copied; position indexes both lists, which generateHashmap
			// built in the same order.
			if (editTextFocus) {
				listQuestions.get(position).setReply(s.toString());
				list.get(position).put("reply", s.toString());
			}
		}

		public void afterTextChanged(Editable s) {
		}
	}
}
