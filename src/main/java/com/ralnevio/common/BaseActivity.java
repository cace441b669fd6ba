/*
 * Keeps the system bars hidden while the activity is resumed, and listens for broadcasts only
 * between onResume and onPause. The receiver is built from the actions that getFinishActions
 * returns, and any broadcast that has an action is passed to handleBroadcast. On "finishActivity"
 * the receiver is unregistered and the activity finishes.
 */
package com.ralnevio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * Broadcasts without an action are dropped here, so handleBroadcast never sees them from this
     * receiver.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction() == null)
            {
                return;
            }
            handleBroadcast(intent);
        }
    };

    /**
     * Builds a new set on each call. Subclasses can override it to add actions, and onResume
     * registers every one of them.
     */
    protected Set<String> getFinishActions()
    {
        return new HashSet<String>()
        {{
            add("finishActivity");
        }};
    }

    protected void hideSystemUi()
    {
        View v = getWindow().getDecorView();
        if (v == null)
        {
            return;
        }
        // Lays content out behind the hidden status and navigation bars. From KitKat on, the
        // sticky immersive flag is ORed in, so bars the user swipes in hide again by themselves.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            v.setSystemUiVisibility(v.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered, for example after
        // handleBroadcast has already removed it. That exception is swallowed here.
        try
        {
            unregisterReceiver(finishReceiver);
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        hideSystemUi();
        IntentFilter filter = new IntentFilter();
        for (String action : getFinishActions())
        {
            filter.addAction(action);
        }
        registerReceiver(finishReceiver, filter);
    }

    public void handleBroadcast(Intent intent)
    {
        final String action = intent.getAction();
        if (action != null && !action.isEmpty())
        {
            switch (action)
            {
                case "finishActivity":
                {
                    // The receiver is removed before finishing. The later onPause call then lands
                    // in its caught case.
                    unregisterReceiver(finishReceiver);
                    finish();
                }
            }
        }
    }
}
