/*
 * Starts one activity under Robolectric from a main method and prints what it shows. main passes
 * the activity name to show through a system property, since JUnit calls show with no arguments.
 * ReportActivity prints its folders and each check row. Any other value starts MainActivity and
 * prints the URL its WebView last loaded.
 */
package com.lanvodor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one activity under Robolectric, the app's host here, and prints what it shows:
 * mvn test-compile exec:exec@start -Dstart=MainActivity (or ReportActivity). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("start", args.length > 0 ? args[0] : "MainActivity");
        // Request.method runs only show, under the RobolectricTestRunner named by RunWith; a
        // failure gives exit code 1.
        boolean ok = new JUnitCore().run(Request.method(Start.class, "show")).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void show() {
        // Only the exact value ReportActivity picks this branch.
        if (System.getProperty("start").equals("ReportActivity")) {
            ReportActivity activity = Robolectric.setupActivity(ReportActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Input folder: " + ((TextView) activity.findViewById(R.id.inputFolder)).getText());
            System.out.println("Output folder: " + ((TextView) activity.findViewById(R.id.outputFolder)).getText());
            RecyclerView list = activity.findViewById(R.id.checkList);
            // Without this measure and layout the list has no child views, and only laid-out
            // children are printed.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                CheckBox box = (CheckBox) list.getChildAt(i);
                System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
            }
        } else {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            WebView webView = activity.findViewById(R.id.webView1);
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
