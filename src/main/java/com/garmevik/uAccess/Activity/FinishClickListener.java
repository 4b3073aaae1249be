/*
 * View click handler that only finishes the Quit activity it was built with.
 */
package com.garmevik.uAccess.Activity;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
   final Quit activity;

   FinishClickListener(Quit activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      activity.finish();
   }
}
