/*
 * Handles push messages handed over by GCMReceiver on the IntentService worker thread. For a
 * normal message it refreshes subscriptions and posts a notification. When the app has a launch
 * intent, it also gives App the next wallpaper rotation time and the list index of the pushed
 * wallpaper, so opening the notification starts on that wallpaper. Send-error and deleted messages
 * are dropped. onHandleIntent ends by calling completeWakefulIntent, which releases the wake lock
 * the receiver took.
 */
package com.welnolix.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.welnolix.App;
import com.welnolix.C;
import com.welnolix.Database;
import com.welnolix.Debug;
import com.welnolix.R;
import com.welnolix.object.Wallpaper;
import com.welnolix.receiver.GCMReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import nl.privavan.Utils;

public class GCMService extends IntentService
{
	private NotificationManager notificationManager;
	private App app;

	public GCMService(){
		super("WelnoLixGCMService");
	}

	/**
	 * Fields are set here, before any onHandleIntent call, because getSystemService and
	 * getApplication need the service to be attached to its context.
	 */
	public void onCreate(){
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		app = (App) getApplication();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras                 = intent.getExtras();
		GoogleCloudMessaging gcm      = GoogleCloudMessaging.getInstance(this);
		String messageType            = gcm.getMessageType(intent);

		if( !extras.isEmpty() ){
			if( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) ){
				// Ignored
			}else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType) ){
				// Ignored
			}else if( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) ){

				Debug.print("Received: " + extras.toString());

				String extension_id  = extras.getString("extension_id");
				// A missing or non-numeric wallpaper_id gives 0, which matches no wallpaper.
				int wallpaper_id     = Utils.getInt(extras.getString("wallpaper_id"), 0);
				String push_message  = extras.getString(C.Extra.GCM_EXTRA_MESSAGE);

				//Refresh subscriptions
				app.getSubscriptions(false);

				//Create notification
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				// A push without message text still gets a notification with this fixed fallback
				// text.
				if( push_message == null ){
					push_message = "Notification na push bericht en downloaden wallpapers";
				}
				builder.setContentText(push_message);
				builder.setContentTitle(getString(R.string.app_name));
				builder.setAutoCancel(true);
				builder.setSmallIcon(R.drawable.icon);

				Intent intent_to_start = getPackageManager().getLaunchIntentForPackage(getPackageName());
				if( intent_to_start != null ){

					//Wallpaper rotation (20 minutes from now)
					long then = System.currentTimeMillis() + C.Const.WALLPAPER_ROTATION_INTERVAL;
					app.setNextWallpaperRotateTime(then);

					//Find index from actual push id
					int wallpaper_index = 0;
					Debug.print("Looking for wallpaper: " + wallpaper_id + " from extension: " + extension_id );

					List<Wallpaper> wallpapers = Database.getInstance(this).getMostRecentWallpapers();
					// The first wallpaper matching both extension_id and id wins; with no match,
					// or a null list, the index stays 0, the first entry.
					for(int i=0; (wallpapers != null && i<wallpapers.size()); i++){
						Wallpaper wp = wallpapers.get(i);
						if( wp.getExtension_id().equals(extension_id) && wp.getId() == wallpaper_id ){
							wallpaper_index = i;
							break;
						}
					}
					app.setWallpaperIndex( wallpaper_index );

					intent_to_start.putExtra(C.Extra.START_WITH_WALLPAPER, true);
					// FLAG_UPDATE_CURRENT swaps the new extras into any existing pending intent
					// with request code 0, so the START_WITH_WALLPAPER flag reaches it.
					builder.setContentIntent(PendingIntent.getActivity(this, 0, intent_to_start, PendingIntent.FLAG_UPDATE_CURRENT));
				}

				// The notification id is fixed at 0, so each push replaces the previous push
				// notification.
				notificationManager.notify(0, builder.build());
			}
		}

		GCMReceiver.completeWakefulIntent(intent);
	}
}
