/* Stand-in for the MBridge ad SDK (served by no registry here): a click listener that hands each click to onViewClick. */
package com.mbridge.msdk.widget;

import android.view.View;

public abstract class BaseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) { onViewClick(view); }

    protected abstract void onViewClick(View view);
}
