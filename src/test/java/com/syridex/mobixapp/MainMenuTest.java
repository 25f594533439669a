/*
 * Checks that each main menu button starts its screen, that the location broadcast brings up a
 * dialog, that boot shows a toast, that exchange buttons answer with the demo message, and that
 * titles typed in settings appear on the orders, surveys and contragents screens. Navigation goes
 * through DemoApp.open, which asserts the started class before building it.
 */
package com.syridex.mobixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Main menu and location prompt, boot receiver, exchange screen and settings. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main menu buttons; btnExit ends the process with System.exit, so it is not pressed. */
    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        MainActivity main = DemoApp.start();
        // The two arrays are paired by index and must keep the same order and length of 9.
        int[] buttons = {R.id.btnOrder, R.id.btnMarshrut, R.id.btnOrders, R.id.btnSurveys,
                R.id.btnKontragent, R.id.goods, R.id.btnStocks, R.id.btnObmen, R.id.btnNastroyka};
        Class<?>[] screens = {OrderActivity.class, RoutesetActivity.class, OrdersActivity.class,
                SurveysListActivity.class, ContragentsActivity.class, GoodsActivity.class,
                StocksActivity.class, DataChangingActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // The cast is unchecked, and DemoApp.open checks the real class by name.
            assertFalse(DemoApp.open(main, buttons[i], (Class<Activity>) screens[i]).isFinishing());
        }
    }

    /** Location-off prompt. */
    @Test
    public void broadcastInFirstSecondsShowsLocationDialog() {
        // The activity is built without DemoApp.start, so the broadcast arrives before the delayed
        // first-launch load runs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getApplicationContext().sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Настройки месторасположения", shadowOf(dialog).getTitle().toString());
    }

    /** Boot receiver: the manifest receiver gets the broadcast. */
    @Test
    public void bootCompletedShowsToast() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("Система загружена. MobiBCD работает", ShadowToast.getTextOfLatestToast());
    }

    /** Exchange screen. */
    @Test
    public void exchangeButtonsAnswerDemoMessage() throws Exception {
        DataChangingActivity screen = DemoApp.open(DemoApp.start(), R.id.btnObmen, DataChangingActivity.class);
        for (int id : new int[] {R.id.btnLoadAll, R.id.updateGoods, R.id.loadAllFiles,
                R.id.loadSurveys, R.id.sendSurveys, R.id.sendOrders}) {
            // Resetting stops the previous button's toast from satisfying the check.
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            idle();
            assertEquals("Функция недоступна в демо-версии", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Taps the preference row, types the title into its dialog and presses OK. */
    private static void typeTitle(SettingsActivity settings, int position, String title) {
        ListView list = settings.getListView();
        // The row's child view is clicked with its position as id, and the click opens the
        // preference's edit dialog.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        // android.R.id.edit is the text field inside the preference's edit dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Settings. */
    @Test
    public void settingsTitleShowsOnScreens() throws Exception {
        MainActivity main = DemoApp.start();
        SettingsActivity settings = DemoApp.open(main, R.id.btnNastroyka, SettingsActivity.class);
        // Positions 0, 1 and 2 edit the orders, blanks and contragents titles in that order.
        typeTitle(settings, 0, "Мои заказы");
        typeTitle(settings, 1, "Мои анкеты");
        typeTitle(settings, 2, "Мои клиенты");
        settings.finish();

        // Each screen is opened after settings finishes and reads its action bar title from the
        // saved preference.
        assertEquals("Мои заказы", DemoApp.open(main, R.id.btnOrders, OrdersActivity.class)
                .getActionBar().getTitle().toString());
        assertEquals("Мои анкеты", DemoApp.open(main, R.id.btnSurveys, SurveysListActivity.class)
                .getActionBar().getTitle().toString());
        assertEquals("Мои клиенты", DemoApp.open(main, R.id.btnKontragent, ContragentsActivity.class)
                .getActionBar().getTitle().toString());
    }
}
