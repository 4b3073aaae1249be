/*
 * Runs collector.refreshCounts() for every message it receives, whatever its code, on the thread
 * whose looper this handler uses.
 */
package com.garmevik.uAccess.Activity;

import android.os.Handler;
import android.os.Message;

class ApCollectorHandler extends Handler
{
	final ApCollector collector;

	ApCollectorHandler(ApCollector collector)
	{
		this.collector = collector;
	}

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);

		collector.refreshCounts();
	}
}
