/*
 * Posts and cancels the app's status-bar notifications. One reports a VPN connection and opens the
 * VPN settings screen; the other reports suspected blocked Internet and opens a web page. Each
 * notification's ID is the ordinal of a ConnectionPolicy value, so posting the same kind again
 * replaces the earlier one. cancelBlockedInternetNotification removes that kind by the same
 * ordinal.
 */
package com.garmevik.uAccess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garmevik.datatypes.ConnectionPolicy;
import com.garmevik.uAccess.ipc.NotificationSettings;

public class NotificationHelper
{
	public static void showVpnNotification(Context context, String ssid, NotificationSettings state)
	{
		postNotification(context, "uAccess connected to: " + ssid, "uAccess (" + ssid + ")",
			"Press to launch VPN settings/connect", new Intent("android.net.vpn.SETTINGS"), ConnectionPolicy.VpnClient.ordinal(),
			R.drawable.uaccess_blue_notification, state);
	}

	public static void showBlockedInternetNotification(Context context, String ssid, NotificationSettings state)
	{
		postNotification(context, ssid + ": Internet may be blocked", "Blocked Internet detected",
			"Requires browser feedback. Click here.", new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")),
			ConnectionPolicy.BlockedInternet.ordinal(), R.drawable.uaccess_yellow_notification, state);
	}

	/**
	 * iconId is the icon resource and notificationId is the notification ID; swapping them posts
	 * under the wrong ID.
	 */
	private static void postNotification(Context context, CharSequence noticeText, CharSequence title, CharSequence message, Intent intent, int notificationId,
		int iconId, NotificationSettings state)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = new Notification(iconId, noticeText, System.currentTimeMillis());
		// Sound is added only when the settings ask for it. Lights are always added, and
		// auto-cancel dismisses the notification when it is tapped.
		if (state.isAudibleNotification())
		{
			notice.defaults |= Notification.DEFAULT_SOUND;
		}
		notice.defaults |= Notification.DEFAULT_LIGHTS;
		notice.flags |= Notification.FLAG_AUTO_CANCEL;
		// NEW_TASK is needed because the activity is started from a Context that may not be an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If getActivity returns null, nothing is posted.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		if (contentIntent != null)
		{
			notice.setLatestEventInfo(context, title, message, contentIntent);
			nm.notify(notificationId, notice); // post
		}
	}

	public static void cancelAllNotifications(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	public static void cancelBlockedInternetNotification(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(ConnectionPolicy.BlockedInternet.ordinal());
	}
}
