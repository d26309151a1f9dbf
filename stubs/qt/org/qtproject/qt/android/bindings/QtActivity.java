package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * Stand-in for Qt for Android's QtActivity, a host framework that no registry serves. As Qt's
 * layout does, it gives the content view one child (the Qt surface), and it logs each key that
 * reaches the Qt side before handing it on.
 */
public class QtActivity extends Activity
{
    private static final String TAG = "QtActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A blank View stands in; no Qt libraries are loaded.
        setContentView(new View(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.i(TAG, "Qt key down: " + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Log.i(TAG, "Qt key up: " + keyCode);
        return super.onKeyUp(keyCode, event);
    }
}
