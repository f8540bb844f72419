/*
 * Turns alarm broadcasts into event notifications. After a device boot it calls
 * NotificationHelper.scheduleNotifications instead of notifying. The alarm intent carries title,
 * channel, icon, starttime and id extras. The icon name picks the radio or TV share wording. The
 * id serves as both the notification id and the share action's request code, so a later alarm with
 * the same id replaces both the notification and its share intent.
 */
package com.welnolix.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.welnolix.C;
import com.welnolix.R;
import com.welnolix.util.NotificationHelper;

import org.joda.time.format.DateTimeFormat;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Boot broadcasts carry none of the event extras, so this branch only reschedules and
		// shows nothing.
		if( Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
			NotificationHelper.scheduleNotifications(context);
		}else{
			//Create notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			String title       = intent.getStringExtra("title");
			String channel     = intent.getStringExtra("channel");
			String icon        = intent.getStringExtra("icon");
			// Without a "starttime" extra, the event is taken to begin NOTIFICATION_OFFSET (5 minutes)
			// after now.
			long start_at      = intent.getLongExtra("starttime", System.currentTimeMillis() + C.Const.NOTIFICATION_OFFSET);

			String share_title;
			String share_text;

			// Only this exact icon name counts as radio; any other value, null included, gets the
			// TV share texts.
			if( "icon_109_white".equals(icon) ){
				share_title	= context.getString(R.string.share_title_radio, title);
				share_text	= context.getString(R.string.share_text_radio, title, channel);
			}else{
				share_title	= context.getString(R.string.share_title_tv, title);
				share_text	= context.getString(R.string.share_text_tv, title, channel);
			}

			builder.setTicker(title);
			builder.setContentTitle(title);

			// Without an icon, or when getIdentifier finds no drawable of this name, the id is 0
			// and the large icon is left out.
			int resourceId = icon == null ? 0 : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
			if( resourceId != 0 ){
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resourceId));
			}

			builder.setSmallIcon(R.drawable.icon_notification);
			// Example: channel "Ch1", a start of 20:30 and title "News" give "Ch1 - 20:30: News",
			// with the time in the device locale's short format.
			builder.setContentText(channel + " - " + DateTimeFormat.shortTime().print(start_at) + ": " + title);
			builder.setAutoCancel(true);

			builder.addAction(R.drawable.ic_share, context.getString(R.string.notification_share), PendingIntent.getActivity(context, intent.getIntExtra("id", 0), new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share_text).putExtra(Intent.EXTRA_SUBJECT, share_title), PendingIntent.FLAG_UPDATE_CURRENT ));
			// This action always uses request code 0, so the join action of every notification
			// shares one pending intent.
			builder.addAction(R.drawable.ic_ok, context.getString(R.string.notification_join_conversation), PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://twitter.com/search?q=%23bnn")), PendingIntent.FLAG_UPDATE_CURRENT ));

			// The timestamp shown is the event start, not the moment the alarm fired.
			builder.setWhen(start_at);

			Intent intent_to_start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if( intent_to_start != null ){
				builder.setContentIntent(PendingIntent.getActivity(context, 0, intent_to_start, PendingIntent.FLAG_UPDATE_CURRENT));
			}

			// A missing id falls back to 0, so such alarms overwrite one another.
			notificationManager.notify(intent.getIntExtra("id", 0), builder.build());
		}
	}
}
