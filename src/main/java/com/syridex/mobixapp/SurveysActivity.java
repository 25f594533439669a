/*
 * Lets the user start a new survey from a stored template and optionally attach a contragent, then
 * hands the survey to the editor. The activity owns one Survey object. The template spinner copies
 * the chosen template's questionnaire into it, and the contragent buttons set its contragent GUID.
 * The further button stamps the date, saves the survey and each question with its parent link,
 * then opens CreateSurveyActivity with the new id. Editor results are passed back to this
 * activity's caller before it closes, while contragent picker results only refresh the contragent
 * label.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.ContragentDetails;
import com.syridex.mobixapp.data.Questionnaire;
import com.syridex.mobixapp.data.Survey;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class SurveysActivity extends Activity{
    /**
     * Opened on first use by getHelper and reused after that.
     */
    MyOpenHelper databaseHelper;
    Survey survey = new Survey();
    boolean templateSelected = false;
    /**
     * GUID of the chosen contragent; restoreSavedValues treats this initial value as "none
     * chosen", and the delete button puts it back.
     */
    String contragentGUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Request code for the contragent picker; it differs from code 1, which onActivityResult uses
     * for the editor.
     */
    public static final int RESULT_CONTRAGENT = 10;

    /**
     * Refreshes the contragent label: with a chosen GUID it loads the first ContragentDetails row
     * whose contragent_guid matches and shows its name, otherwise it shows the default string
     * resource. A query failure is only printed, so the label keeps its old text.
     */
    private void restoreSavedValues() {
        if (!contragentGUID.equals("00000000-0000-0000-0000-000000000000")){
            try{
                PreparedQuery <ContragentDetails> prepQuery = getHelper().getContragentDao()
                        .queryBuilder().where()
                        .eq("contragent_guid", contragentGUID).prepare();
                ContragentDetails cd = getHelper().getContragentDao().queryForFirst(prepQuery);
                String good = cd.getName();
                ((TextView)findViewById(R.id.chosenContragent)).setText(good);
            } catch (SQLException e){
                e.printStackTrace();
            }


        }
        else (( (TextView)findViewById(R.id.chosenContragent) ) ).setText(R.string.chosen_contragent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surveys);

        ActionBar aBar = getActionBar();
        if (aBar != null){
            aBar.setHomeButtonEnabled(true);
        }


        // A new survey is never a template; only rows with template set to true are offered in the
        // spinner below.
        survey.setTemplate(false);
        Button further = (Button)findViewById(R.id.buttonFurther);
        Spinner spinner = (Spinner)findViewById(R.id.spinnerTemplates);
        Button choseContragent = (Button)findViewById(R.id.buttonChooseContragent);
        choseContragent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ContragentsActivity.class);
                // This extra asks ContragentsActivity to return a choice, and the chosen GUID
                // comes back under the same key in onActivityResult.
                intent.putExtra(ContragentsActivity.RESULT_ATTRIBUTE, true);
                startActivityForResult(intent, RESULT_CONTRAGENT);
            }
        });
        Button deleteContragent = (Button)findViewById(R.id.buttonDeleteContragent);
        deleteContragent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contragentGUID = "00000000-0000-0000-0000-000000000000";
                survey.setContragentGuid(contragentGUID);
                restoreSavedValues();
            }
        });
        further.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // checkTitle always returns true, so only the template check decides whether
                // saving goes ahead.
                if (checkTitle() && checkDBSurveyID() ) {

                    try {
                        survey.setDate(new Date());
                        // The survey is created first so it has its database id before the
                        // questions point to it as parent and before that id goes to the editor.
                        getHelper().getSurveyDao().create(survey);

                        for (Questionnaire question : survey.getQuestionnaire()) {
                            question.setParent (survey);
                            getHelper().getQuestionDao().create (question);
                        }

                        Intent intent = new Intent(getApplicationContext(), CreateSurveyActivity.class);
                        intent.putExtra("id", survey.dbSurveyId);
                        startActivityForResult(intent, 1);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }


                }


            }
        });

        try {

            // Only template surveys are listed; with an empty list no item is ever selected, so
            // further stays blocked.
            final List<Survey> objects = getHelper().getSurveyDao().queryBuilder().where().eq("template", true).query();
            ArrayAdapter<Survey> adapter = new ArrayAdapter<Survey>(SurveysActivity.this, android.R.layout.simple_spinner_dropdown_item, objects);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView <?> parent, View view, int position, long id) {
                    templateSelected = true;
                    Log.w("Spinner", ""+position);
                    try {
                        // Reloads the chosen template by id to get its full questionnaire and
                        // assigns that collection to the new survey.
                        survey.setQuestionnaire( getHelper().getSurveyDao().queryForSameId(objects.get(position)).getQuestionnaire());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView <?> parent) {

                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the editor: result codes OK, RESULT_SEND_TO_SERVER and
        // RESULT_CANCELLED_FILLING_IN are forwarded to the caller, the send code also copying
        // "Result_id" (0 if absent). The activity then finishes for any result code.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    setResult (RESULT_OK);

                } else if (resultCode == CreateSurveyActivity.RESULT_SEND_TO_SERVER) {
                    Intent intent = new Intent();
                    int surveyID = data.getIntExtra("Result_id", 0);
                    intent.putExtra ("Result_id", surveyID);
                    setResult (CreateSurveyActivity.RESULT_SEND_TO_SERVER, intent);

                } else if (resultCode == CreateSurveyActivity.RESULT_CANCELLED_FILLING_IN) {
                    setResult (CreateSurveyActivity.RESULT_CANCELLED_FILLING_IN);
                }

                finish();

                break;
            // A cancelled picker leaves the current contragent unchanged.
            case RESULT_CONTRAGENT:
                if (resultCode == RESULT_OK) {
                    contragentGUID = data.getStringExtra(ContragentsActivity.RESULT_ATTRIBUTE);
                    survey.setContragentGuid(contragentGUID);
                    restoreSavedValues();
                }
                break;
        }
    }

    public boolean checkTitle (){
        return true;
    }

    /**
     * Shows a toast and returns false until a spinner item has been selected; the flag is never
     * cleared afterwards.
     */
    public boolean checkDBSurveyID() {

        if (!templateSelected) {
            Toast.makeText(this, "Выберите шаблон анкеты", Toast.LENGTH_SHORT).show();
        }

        return templateSelected;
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
     * Creates the OrmLite helper on the first call and returns the same instance after that.
     */
    private MyOpenHelper getHelper(){
        if (databaseHelper == null){
            databaseHelper = OpenHelperManager.getHelper(this, MyOpenHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);

        switch (menuItem.getItemId()) {
            // Home behaves like back and closes without setting a result, so the caller receives
            // the default cancelled code.
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        return true;
    }
}
