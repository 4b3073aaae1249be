/*
 * Finishes the Launch activity when the view it is attached to is clicked.
 */
package com.garmevik.uAccess.Activity;

import android.view.View;

 class LaunchClickListener  implements android.view.View.OnClickListener
	{

		final Launch launch;

		LaunchClickListener(Launch launch)
		{
			this.launch = launch;
		}


		public void onClick(View v)
		{
			launch.finish();
		}


	}
