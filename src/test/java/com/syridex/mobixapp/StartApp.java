/*
 * Runs the app under Robolectric as one test: starts the main screen, waits until its order-sum
 * text is non-empty, then prints the title and walks the content view tree, printing each button's
 * text in brackets and each other text view's text as is.
 */
package com.syridex.mobixapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher: Robolectric stands in for the device. Starts MainActivity, lets the first-launch
 * demo load finish and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        MainActivity main = DemoApp.start();
        TextView sum = main.findViewById(R.id.textViewSumOrders);
        // Without this wait the sum could print as an empty line.
        DemoApp.idleUntil(() -> sum.getText().length() > 0);
        System.out.println("== " + main.getTitle() + " ==");
        print(main.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * Depth-first, in child order. Button is tested before TextView because Button is a TextView.
     * A view that is neither a text view nor a group prints nothing.
     */
    private static void print(View view) {
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
