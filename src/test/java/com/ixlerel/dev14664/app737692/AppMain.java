/*
 * Drives the app inside Robolectric as a single test. start resolves the package's launch intent,
 * shows that activity, and, when the tap system property names a home-list entry, clicks it and
 * shows whatever activity that click started. show builds each activity through its lifecycle,
 * calls the shared ServiceHost's run, then prints the activity's title and a depth-first walk of
 * its visible views.
 */
package com.ixlerel.dev14664.app737692;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher activity, as Android would, and prints what the window shows.
 * -Dtap=&lt;entry&gt; taps that entry of the home list and prints the screen that opens.
 * Run through the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {
    private final ServiceHost host = new ServiceHost();

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = show(launch);
        // The empty default means no tap is made and only the launch screen is printed.
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            AdapterView<?> list = (AdapterView<?>) activity.findViewById(android.R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                // Entries are matched by their String.valueOf text, and every matching entry is
                // clicked, not just the first.
                if (tap.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    System.out.println("> tap " + tap);
                    // No row view is passed; the position doubles as the row id.
                    list.performItemClick(null, i, i);
                }
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Also null when an entry matched but its click started no activity; the same message
            // is printed then.
            if (next == null) {
                System.out.println("No entry named " + tap);
                return;
            }
            show(next);
        }
    }

    private Activity show(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before they are printed.
        Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        host.run();
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Checked before ViewGroup, since a WebView is one; its last loaded page is printed
        // instead of its child views.
        if (view instanceof WebView) {
            System.out.println("Page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
