/*
 * Drives the surveys screens under Robolectric, starting the demo app fresh in each test. One test
 * stores three dated surveys, narrows the list with the filter dialog and deletes a row through
 * its confirmation dialog. The other builds a survey through the template, contragent and question
 * screens and then reopens it. Each of those screens is built by hand from the intent its caller
 * started, and its result is handed back by hand.
 */
package com.syridex.mobixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.Survey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Surveys list and a new survey from its menu. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {

    /** The survey filter is static: give each test its own. */
    @Before
    public void freshFilter() {
        // Both ends of the shared static filter are reset from the current date, so a range set by
        // one test cannot change what the next test lists.
        SurveysListActivity.FilterSurveys filter = SurveysListActivity.FilterSurveys.INSTANCE;
        filter.chosenDateStart = filter.getInitDate(Calendar.getInstance(), false);
        filter.chosenDateEnd = filter.getInitDate(Calendar.getInstance(), true);
    }

    /**
     * Runs the tasks already queued on the main looper, such as a dialog or toast posted by a
     * click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the list view has an adapter, so callers can read its count straight away.
     */
    private static SurveysListActivity openList(MainActivity main) throws InterruptedException {
        SurveysListActivity list = DemoApp.open(main, R.id.btnSurveys, SurveysListActivity.class);
        ListView lv = list.findViewById(R.id.lvSurveys);
        DemoApp.idleUntil(() -> lv.getAdapter() != null);
        return list;
    }

    /** Passes the result of a finished screen back to the screen that started it. */
    private static void returnResult(Activity caller, Intent request, Activity finished) {
        // The result is passed only once the screen has called finish. Without this hand-off the
        // caller's onActivityResult would never run between these separately built activities.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static String text(View parent, int id) {
        // Works under any parent, such as a list row or a decor view. The cast fails if the id
        // names a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Surveys list. */
    @Test
    public void surveysOfPeriodAndDeleteOne() throws Exception {
        MainActivity main = DemoApp.start();
        MyOpenHelper helper = DemoApp.helper(main);
        // Three non-template surveys, dated 3, 4 and 10 November 2020.
        for (int day : new int[] {3, 4, 10}) {
            Survey survey = new Survey();
            survey.setTemplate(false);
            survey.setDate(new GregorianCalendar(2020, Calendar.NOVEMBER, day, 12, 0).getTime());
            helper.getSurveyDao().create(survey);
        }
        SurveysListActivity list = openList(main);
        ListView lv = list.findViewById(R.id.lvSurveys);
        // The filter from freshFilter is built from the current date, so none of these 2020
        // surveys are listed yet.
        assertEquals(0, lv.getAdapter().getCount());

        shadowOf(list).clickMenuItem(R.id.itemFilters);
        idle();
        Dialog filters = ShadowDialog.getLatestDialog();
        ((DatePicker) filters.findViewById(R.id.dpPickerOrders)).updateDate(2020, Calendar.NOVEMBER, 1);
        ((DatePicker) filters.findViewById(R.id.dpPickerOrdersEnd)).updateDate(2020, Calendar.NOVEMBER, 5);
        filters.findViewById(R.id.btnChangeFilters).performClick();
        DemoApp.idleUntil(() -> lv.getAdapter().getCount() == 2);
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        // Row 0 is the survey of 3 November, shown as day.month.year.
        assertEquals("03.11.2020", text(row, R.id.tvFieldTitle));

        row.findViewById(R.id.buttonDelete).performClick();
        idle();
        // The delete only goes through after the positive button of the confirmation dialog is
        // clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DemoApp.idleUntil(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Анкета успешно удалена", ShadowToast.getTextOfLatestToast());
        // After the row of the 3rd is removed, the survey of the 4th is first.
        assertEquals("04.11.2020", text(lv.getAdapter().getView(0, null, lv), R.id.tvFieldTitle));
        // Two of the three added surveys remain, so three rows were already stored before this
        // test added its own.
        assertEquals(5, helper.getSurveyDao().countOf());
    }

    /** New survey. */
    @Test
    public void newSurveyIsSavedAndOpensWithItsAnswers() throws Exception {
        SurveysListActivity list = openList(DemoApp.start());
        RoboMenu menu = new RoboMenu(list);
        // The options menu is built on a RoboMenu and its item is clicked directly. That starts
        // the template chooser for a result.
        list.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(R.id.itemNewSurvey)).click();
        Intent toTemplates = shadowOf(list).getNextStartedActivityForResult().intent;
        SurveysActivity templates = Robolectric.buildActivity(SurveysActivity.class, toTemplates).setup().get();
        Spinner spinner = templates.findViewById(R.id.spinnerTemplates);
        // The spinner holds three templates, and position 1 is picked.
        assertEquals(3, spinner.getAdapter().getCount());
        spinner.setSelection(1);
        idle();

        templates.findViewById(R.id.buttonChooseContragent).performClick();
        Intent toContragents = shadowOf(templates).getNextStartedActivityForResult().intent;
        ContragentsActivity contragents = Robolectric.buildActivity(ContragentsActivity.class, toContragents).setup().get();
        ListView clv = contragents.findViewById(R.id.lvContragents);
        // Rows exist only once the contragent list is laid out with data, so the test waits for a
        // child before it reads the first name.
        DemoApp.idleUntil(() -> clv.getChildCount() > 0);
        String name = text(clv.getChildAt(0), R.id.tvField1);
        clv.performItemClick(clv.getChildAt(0), 0, 0);
        // Passing the picked contragent back makes the templates screen show its name.
        returnResult(templates, toContragents, contragents);
        assertEquals(name, text(templates.getWindow().getDecorView(), R.id.chosenContragent));

        templates.findViewById(R.id.buttonFurther).performClick();
        Intent toQuestions = shadowOf(templates).getNextStartedActivityForResult().intent;
        CreateSurveyActivity questions = Robolectric.buildActivity(CreateSurveyActivity.class, toQuestions).setup().get();
        ListView qlv = questions.findViewById(R.id.lvQuestions);
        idle();
        assertEquals(3, qlv.getAdapter().getCount());
        // Only two of the three answers are filled in. The empty third answer is checked after the
        // survey is reopened.
        for (int i = 0; i < 2; i++) {
            EditText reply = qlv.getChildAt(i).findViewById(R.id.editText);
            reply.requestFocus();
            reply.setText("Ответ " + i);
        }
        questions.findViewById(R.id.buttonSurveyOver).performClick();
        idle();
        // Results go back innermost first: from questions to templates, then from templates to the
        // list, which then shows the new survey.
        returnResult(templates, toQuestions, questions);
        returnResult(list, toTemplates, templates);
        ListView lv = list.findViewById(R.id.lvSurveys);
        DemoApp.idleUntil(() -> lv.getAdapter().getCount() == 1);
        idle();

        // Clicking the saved row opens the question screen again, with its stored contragent and
        // answers.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        CreateSurveyActivity saved = Robolectric.buildActivity(CreateSurveyActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ListView slv = saved.findViewById(R.id.lvQuestions);
        idle();
        assertEquals(name, text(saved.getWindow().getDecorView(), R.id.chosenContragent));
        assertEquals("Ответ 0", text(slv.getChildAt(0), R.id.editText));
        assertEquals("Ответ 1", text(slv.getChildAt(1), R.id.editText));
        // The question left unanswered reopens with empty text.
        assertEquals("", text(slv.getChildAt(2), R.id.editText));

        // A survey whose contragent is no longer stored opens with the no-contragent prompt.
        MyOpenHelper helper = DemoApp.helper(list);
        // Every contragent stored under that name is deleted, so the saved survey no longer finds
        // its contragent.
        helper.getContragentDao().delete(helper.getContragentDao().queryForEq("contragent_name", name));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        CreateSurveyActivity orphan = Robolectric.buildActivity(CreateSurveyActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        // The orphaned survey shows the default prompt string in place of a name.
        assertEquals(orphan.getString(R.string.chosen_contragent),
                text(orphan.getWindow().getDecorView(), R.id.chosenContragent));
    }
}
