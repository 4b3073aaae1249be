/*
 * Shows the AP collector help screen from the ap_collector_help layout and does nothing else.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.garmevik.uAccess.R;

public class APCollectorHelp extends Activity {
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	      setContentView(R.layout.ap_collector_help);	      
		}

}
