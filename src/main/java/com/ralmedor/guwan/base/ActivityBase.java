/*
 * Common activity base that calls Title.invade on the activity right after the framework's
 * onCreate, so every subclass gets it before its own setup.
 */
package com.ralmedor.guwan.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralmedor.guwan.tool.Title;

/**
 * Base of every activity: tints the status bar with the title colour.
 */
public class ActivityBase extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Title.invade(this);
    }
}
