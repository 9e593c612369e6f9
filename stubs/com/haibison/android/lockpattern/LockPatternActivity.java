/*
 * Stand-in for haibison's android-lockpattern LockPatternActivity, which no registry serves: a
 * 3x3 grid of dots touched in order. ACTION_CREATE_PATTERN asks for a pattern of at least four
 * dots twice and returns it in EXTRA_PATTERN (kept by the library too when auto-save is on);
 * ACTION_COMPARE_PATTERN answers RESULT_OK for the pattern in EXTRA_PATTERN (or the saved one)
 * and RESULT_FAILED after MAX_RETRIES wrong tries.
 */
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibison.android.lockpattern.util.Settings;

import java.util.Arrays;

public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.compare_pattern";
    public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.pattern";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    public static final int MAX_RETRIES = 5;
    private static final int MIN_DOTS = 4;

    private final StringBuilder drawn = new StringBuilder();
    private char[] firstPattern;
    private int retries;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText(ACTION_CREATE_PATTERN.equals(getIntent().getAction()) ? "Draw an unlock pattern" : "Draw your unlock pattern");
        layout.addView(message);

        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        // Dots are tapped one at a time here, a second tap on a dot already in the pattern is
        // dropped, and the OK button ends the pattern; the library's view takes one swipe across
        // the grid instead.
        for (int i = 0; i < 9; i++) {
            final char dot = (char) ('1' + i);
            Button button = new Button(this);
            button.setText("\u25CF");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawn.indexOf(String.valueOf(dot)) < 0) {
                        drawn.append(dot);
                    }
                }
            });
            grid.addView(button);
        }
        layout.addView(grid);

        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPatternDrawn(drawn.toString().toCharArray());
                drawn.setLength(0);
            }
        });
        layout.addView(done);
        setContentView(layout);
    }

    private void onPatternDrawn(char[] pattern) {
        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
            // The minimum of four dots and the limit of five tries are fixed in this stub; the
            // library reads both from its settings.
            if (pattern.length < MIN_DOTS) {
                message.setText("Connect at least " + MIN_DOTS + " dots");
            } else if (firstPattern == null) {
                firstPattern = pattern;
                message.setText("Draw the pattern again to confirm");
            } else if (Arrays.equals(firstPattern, pattern)) {
                if (Settings.Security.isAutoSavePattern(this)) {
                    Settings.Security.setPattern(this, pattern);
                }
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
                finish();
            } else {
                firstPattern = null;
                message.setText("Patterns differ, draw again");
            }
        } else {
            char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
            if (expected == null) {
                expected = Settings.Security.getPattern(this);
            }
            if (Arrays.equals(expected, pattern)) {
                setResult(RESULT_OK);
                finish();
            } else if (++retries >= MAX_RETRIES) {
                setResult(RESULT_FAILED);
                finish();
            } else {
                message.setText("Wrong pattern, try again");
            }
        }
    }
}
