/*
 * Turns proximity broadcasts into notifications for the POI or route start point whose id the
 * intent carries. onReceive reads the "PoiId" and "RouteStartPointId" extras; each non-zero id
 * goes to its generate method, which loads the record through the content provider, picks its icon
 * image and localized title, and hands them to createNotification. An intent carrying both ids
 * yields two notifications.
 */
package dk.oblarel.sydfyn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import dk.zalvevan.db.NatureContentProviderHelper;

import helpers.ContentHelper;

import java.util.ArrayList;

import models.Poi;
import models.RouteStartPoint;

public class ProximityAlertReciever extends BroadcastReceiver {
	/**
	 * Reassigned with a new helper on each generate call.
	 */
	NatureContentProviderHelper mHelper;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ProximityAlertReciever", "onReceive() called");

		String message = context
				.getString(R.string.poiProximityEnteredNotification);
		// A missing extra reads as 0, which means no item of that kind; the intent must carry an
		// extras bundle.
		int poiIdToUseInSwitch = intent.getExtras().getInt("PoiId", 0);
		int routeStartPointIdToUseInSwitch = intent.getExtras().getInt(
				"RouteStartPointId", 0);
		boolean isEntering = true;

		if (poiIdToUseInSwitch != 0) {
			if (isEntering) // normal poi alert
			{
				Log.d("ProximityAlertReciever",
						"Calling generatePoiNotification()");
				generatePoiNotification(context, message, poiIdToUseInSwitch);
			}
		}

		if (routeStartPointIdToUseInSwitch != 0) {
			if (isEntering) // normal routeStartPoint alert
			{
				Log.d("ProximityAlertReciever",
						"Calling generateRouteNotification()");
				generateRouteNotification(context, message,
						routeStartPointIdToUseInSwitch);
			}
		}
	}

	private void generatePoiNotification(Context context, String message,
			int idToUseInSwitch) {
		mHelper = new NatureContentProviderHelper(context);
		// A one-element list, because the POI query takes a list of ids.
		ArrayList<Integer> l = new ArrayList<>();
		l.add(idToUseInSwitch);
		Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(
				mHelper.POIFROMIDS, l);
		Cursor c = context.getContentResolver().query(uri,
				mHelper.POIFROMIDS_PROJECTION, null, null, null);
		// Only the first returned row is used.
		c.moveToFirst();
		Poi poi = new Poi();
		Poi.fromDb(poi, c);
		c.close();

		// BitmapFactory.decodeFile returns null when the file cannot be decoded, leaving the
		// notification without a large icon.
		Bitmap largeIcon = BitmapFactory.decodeFile(ContentHelper
				.getImagePathById(context, poi.getIkonImageId()));
		String title = mHelper.getLocalizedStringById(poi.getNameTextId());
		createNotification(context, message, "PoiId", idToUseInSwitch,
				largeIcon, title);
	}

	private void generateRouteNotification(Context context, String message,
			int idToUseInSwitch) {
		mHelper = new NatureContentProviderHelper(context);

		// The start point id is appended as a path segment of the URI.
		Uri routeStartPointUri = mHelper.ROUTESTARTFROMROUTEID.buildUpon()
				.appendPath(Integer.toString(idToUseInSwitch)).build();
		Cursor c = context.getContentResolver().query(routeStartPointUri,
				mHelper.ROUTESTARTFROMROUTEID_PROJECTION, null, null, null);
		c.moveToFirst();
		RouteStartPoint routeStartPoint = new RouteStartPoint();
		RouteStartPoint.fromDb(c, routeStartPoint);
		c.close();

		Bitmap largeIcon = BitmapFactory.decodeFile(ContentHelper
				.getImagePathById(context,
						routeStartPoint.getIconImageId(context)));
		String title = mHelper.getLocalizedStringById(routeStartPoint
				.getTitleTextId(context));
		createNotification(context, message, "RouteStartPointId",
				idToUseInSwitch, largeIcon, title);
	}

	private void createNotification(Context ctx, String notificationMsg,
			String intentExtraName, int intentExtraId, Bitmap largeIcon,
			String title) {
		int icon = R.drawable.ic_icon_poi;
		try {
			long when = System.currentTimeMillis();

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					ctx);

			mBuilder.setDefaults(Notification.DEFAULT_ALL);

			mBuilder.setSmallIcon(icon);
			mBuilder.setLargeIcon(largeIcon);
			mBuilder.setContentTitle(notificationMsg);
			mBuilder.setContentText(title);
			mBuilder.setWhen(when);
			mBuilder.setAutoCancel(true);

			// Sound
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			
			// A tap opens PoiDetailsActivity with the same extra name and id.
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
			Intent intent = new Intent(ctx, PoiDetailsActivity.class);
			intent.putExtra(intentExtraName, intentExtraId);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The id serves as both request code and notification id, so a new alert for the same
			// item replaces its earlier notification. FLAG_ONE_SHOT makes the pending intent
			// usable once.
			PendingIntent pIntent = PendingIntent.getActivity(ctx,
					intentExtraId, intent, PendingIntent.FLAG_ONE_SHOT);
			mBuilder.setContentIntent(pIntent);


				// The expanded view shows the large icon as a big picture, with the title as
				// summary text.
				Notification notification = new NotificationCompat.BigPictureStyle(
						mBuilder).bigPicture(largeIcon).setSummaryText(title)
						.build();
				NotificationManager notificationManager = (NotificationManager) ctx
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(intentExtraId, notification);
		} catch (Exception e) {
			// Any failure while building or posting is printed, and no notification is shown.
			e.printStackTrace();
		}
	}
}
