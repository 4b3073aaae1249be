/*
 * Holds one final reference to a ShareMyAp and has no behaviour of its own.
 */
package com.garmevik.uAccess.Activity;

  final class ShareMyApHolder
	{

		final ShareMyAp shareMyAp;

		ShareMyApHolder(ShareMyAp shareMyAp)
		{
			this.shareMyAp = shareMyAp;
		}


	}
