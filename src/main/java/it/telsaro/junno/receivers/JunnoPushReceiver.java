/*
 * Turns each incoming Parse push broadcast into a single system notification that opens
 * FirstLevelActivity. onReceive does not call the superclass and hands every broadcast to
 * onReceiveCustomPush. That method reads the JSON payload's deal, dealer and category ids plus the
 * alert text. It wraps the ids in PushParams, attaches them to the notification's tap intent and
 * posts the notification under a fixed id. Any failure along the way is only logged.
 */
package it.telsaro.junno.receivers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.model.PushParams;

import org.json.JSONObject;

public class JunnoPushReceiver extends ParsePushBroadcastReceiver {
	
	NotificationCompat.Builder mBuilder;
	/**
	 * The literal 001 is octal and equals 1. Every push is posted under this same id, so a new
	 * notification replaces the previous one.
	 */
	int mNotificationId = 001;

	@Override
	protected Class<? extends Activity> getActivity(Context context,
	        Intent intent) {
	    // Tells the Parse receiver base class which activity to open for a push.
	    return FirstLevelActivity.class;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        onReceiveCustomPush(context, intent);
        
    }

	
    public void onReceiveCustomPush(Context context, Intent intent)
    {
		// Runs before parsing, so an open is recorded even when the payload later fails.
		ParseAnalytics.trackAppOpenedInBackground(intent);

        try {

            intent.getAction();
            intent.getExtras().getString("com.parse.Channel");
            // A missing extras bundle or unparsable data throws here; the catch below swallows it
            // and no notification is shown.
            JSONObject json = new JSONObject(intent.getExtras().getString(
                    "com.parse.Data"));

            // optString yields an empty string for an absent key, so missing ids do not abort the
            // notification.
            String dealId = json.optString("d");
            String dealerId = json.optString("e");
            String categoryId = json.optString("c");
            
            // Unlike the ids, aps and its alert are required: getJSONObject and getString throw if
            // either is absent.
            JSONObject aps = json.getJSONObject("aps");
            
            String message = aps.getString("alert");
            



            PushParams pushParams = PushParams.newInstance(dealId, dealerId, categoryId);
            
            
            mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.drawable.push_icon);
            mBuilder.setContentText(message);
            mBuilder.setContentTitle(context.getString(R.string.app_name));
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(soundUri);
            // The big-text style lets a long alert be read in full when the notification is
            // expanded.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
            .bigText(message));
            
            // Dismisses the notification once it is tapped.
            mBuilder.setAutoCancel(true);
            
            // Creates an Intent for the Activity
            Intent notifyIntent =
                    new Intent(context, FirstLevelActivity.class);
            notifyIntent.putExtra("PushParams", pushParams);
            
            
            // Creates the PendingIntent
            PendingIntent notifyPendingIntent =
                    PendingIntent.getActivity(
                    context,
                    0,
                    notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras. Together with the fixed id, only the latest push's PushParams reach the
            // activity.
            mBuilder.setContentIntent(notifyPendingIntent);
            
            NotificationManager mNotifyMgr = 
            		(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
            
            
            
        } catch (Exception e) {
            // Catches every exception, not only JSON errors, despite the log text.
            Log.d("PUSH", "JSONException: " + e.getMessage());
        }

    }
	
	
}
