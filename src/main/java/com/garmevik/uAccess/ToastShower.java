/*
 * Runnable that shows a long toast with a stored context and message. configure must set both
 * before run, which is usually posted to a thread with a Looper.
 */
package com.garmevik.uAccess;

import android.content.Context;
import android.widget.Toast;

public class ToastShower
    implements Runnable
{
    Context context;
    String message;

    public void configure(Context context, String message)
    {
        this.message = message;
        this.context = context;
    }
    @Override
    public void run() {
        // Reads whatever context and message the latest configure call left, so reconfiguring
        // before a posted run changes what is shown.
        Toast.makeText(this.context,this.message, Toast.LENGTH_LONG).show();
    }
}
