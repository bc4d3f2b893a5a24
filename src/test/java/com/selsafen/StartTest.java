/*
 * Boots the host, launches the start activity under Robolectric and checks that a SIP engine
 * instance exists. It then checks that the sign-in screen shows exactly the expected fields, check
 * boxes, button and labels, in view-tree order. print walks the window's decor view depth first
 * and writes one line per visible text view. tearDown shuts the host down after every test.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the sign-in screen under the host, with what it shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit runs this after each test even when an assertion in it fails, so Host.shutdown is
     * reached on both outcomes.
     */
    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void showsTheSignInScreen() throws Exception {
        Host.boot(true);
        StartActivity start = Host.launch();
        assertNotNull(SipEngine.getInstance());
        StringBuilder screen = new StringBuilder();
        // Starting from the decor view covers the whole window, not only the activity's content
        // view, so every visible text view in the window is listed.
        print(start.getWindow().getDecorView(), screen);
        System.out.print(screen);
        // The trailing empty string makes the join end in a newline, matching the '\n' that print
        // appends after every line. The printed screen is passed as the failure message, so a
        // mismatch shows the whole list.
        assertEquals(screen.toString(), String.join("\n", "EditText: Opcode", "EditText: Username",
                "EditText: Password", "EditText: Display name", "CheckBox: Show password",
                "CheckBox: Auto login", "Button: Sign in", "TextView: Version 1.0",
                "TextView: Dialer", ""), screen.toString());
    }

    // Each text view on the screen: its kind and its text, or its hint when it is empty.
    static void print(View view, StringBuilder out) {
        // Groups recurse in child index order, so lines come out depth first in layout order. A
        // hidden group is still walked, but its children then fail isShown, which also requires
        // every ancestor to be visible.
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                print(((ViewGroup) view).getChildAt(n), out);
            }
        } else if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // Button and CheckBox are TextView subclasses, so they are listed too. An empty
            // EditText whose hint is "Username" prints "EditText: Username". A check box always
            // prints its own text, even when that text is empty, and never its hint.
            out.append(view.getClass().getSimpleName()).append(": ")
                    .append(text.length() > 0 || view instanceof CheckBox ? text.getText() : text.getHint())
                    .append('\n');
        }
    }
}
