/*
 * Polls a remote endpoint for a news row count and posts a notification when that count changes.
 * Each handled intent reads the "refresh" preference as whole minutes, re-arms a one-shot wakeup
 * alarm aimed at AlarmReceiver (or, when "stop" is set, only cancels it), then runs checkRows and
 * waits for it to finish. checkRows posts a fixed school id, compares the returned row count with
 * the count saved under "old_rows", calls notifyUser on a change and saves the new count. The
 * count persists between runs in the static field and in the default preferences.
 */
package com.example.isa;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskIntentService extends IntentService {
	SharedPreferences prefs;
	private NotificationManager notificationManager;
	private static int old_rows = 0, counter = 0;
	private int new_rows;
	private String new_msg, refresh;
	private static final String TAG_SUCCESS = "success", TAG_ROWS = "rows";
	/**
	 * Set to 0 when the server reports success == 1 and to 1 otherwise.
	 */
	int flag = 0;
	private static String url = "http://www.school-news.example/api/rows.php";
	JSONParser jsonParser = new JSONParser();
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;

	public TaskIntentService() {
		super("IntentService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("TaskService", "Service Handling Intent");
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		refresh = prefs.getString("refresh", "1");
		int delay = 60000;
		// The preference holds minutes, so "1" gives 60000 ms and "5" gives 300000 ms until the
		// next alarm.
		long refr = Integer.parseInt(refresh) * delay;

		if (!prefs.getBoolean("stop", false)) {
			alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intentexit = new Intent(this, AlarmReceiver.class);
			alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
					intentexit, 0);
			// Clears any pending alarm for this same broadcast before setting a new one, so only
			// one check is ever scheduled ahead.
			alarmMgr.cancel(alarmIntent);
			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + refr, alarmIntent);
		} else {

			alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intentexit = new Intent(this, AlarmReceiver.class);
			alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
					intentexit, 0);
			alarmMgr.cancel(alarmIntent);

		}

		synchronized (this) {
			try {
				old_rows = prefs.getInt("old_rows", 0);

				// get() blocks this worker thread until the background check completes, so the
				// service does not finish while the request is still running.
				new checkRows().execute().get();

			} catch (Exception e) {

			}
		}

	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, which is passed to
		// the parent only when present.
		if (intent != null)
			super.onStartCommand(intent, flags, startId);

		Log.d("TaskService", "onStartCommand");

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			notificationManager.cancel(2);

		} catch (Exception e) {

		}
		super.onDestroy();

	}

	class checkRows extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected String doInBackground(String... arg0) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// school id
			params.add(new BasicNameValuePair("schoolid", Integer
					.toString(32)));

			// getting JSON Object
			JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);

			// check log cat from response
			Log.d("Create Response", json.toString());

			try {
				String message = json.getString("message");
				int success = json.getInt("success");
				// Written on the background thread and read again in onProgressUpdate, which saves
				// it.
				new_rows = json.getInt(TAG_ROWS);
				new_msg = json.getString("subject1");

				System.out.println("message = " + message + "\nsuccess = "
						+ success + "\nrow = " + new_rows);
				// check if the request succeeded
				if (success == 1) {
					flag = 0;

					// notify only when the row count changed since the last check
					if (old_rows != new_rows) {
						// Zero is the default when no count has been saved yet, so the first run
						// only records the count. Example: saved 0, server 12 gives no
						// notification and stores 12; a later 14 then notifies.
						if (old_rows != 0)
							notifyUser();
						System.out.println("change occurred:\nold_rows = "
								+ old_rows + "\nnew_rows = " + new_rows);
					} else
						System.out.println("no change");
					// store the new row count on the UI thread
					publishProgress("");

				} else {
					// request failed
					flag = 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onProgressUpdate(String... args) {
			super.onProgressUpdate(args);

			// remember the current row count
			old_rows = new_rows;
			System.out.println("old_rows = " + old_rows);

			// commit writes synchronously, so the next handled intent reads the updated count at
			// its start.
			prefs.edit().putInt("old_rows", old_rows).commit();
		}

		protected void onPostExecute(String file_url) {

		}
	}

	/**
	 * Builds a notification whose text is the latest subject and whose tap opens the news screen.
	 */
	private void notifyUser() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String MyText = "IsaApp Notification";

		Notification mNotification = new Notification(R.drawable.ic_launcher,
				MyText, System.currentTimeMillis());

		String MyNotificationTitle = "تم تعديل الأخبار";

		String MyNotificationText = new_msg;

		PackageManager pm = this.getPackageManager();
		Intent it = new Intent(this,News.class);
		try {
			// Returns null when no such package is installed, in which case the explicit News
			// intent is used instead.
			it = pm.getLaunchIntentForPackage("com.example.realdeal.News");
			if (it == null) {
				it = new Intent(this, News.class);
			}
		} catch (ActivityNotFoundException e) {

			Toast.makeText(this, "Class not found", Toast.LENGTH_SHORT).show();
		}
		// Required because the activity is started from a service context, not from an activity.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent StartIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, it, 0);
		mNotification.setLatestEventInfo(getApplicationContext(),
				MyNotificationTitle, MyNotificationText, StartIntent);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		mNotification.defaults |= Notification.DEFAULT_LIGHTS;

		Log.d("TaskService", "get prefs vibrate: " + prefs.getBoolean("vibrate", true));

		if (prefs.getBoolean("sound", true)) {
			mNotification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (prefs.getBoolean("vibrate", true)) {
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		} else
			mNotification.vibrate = new long[4];

		int NOTIFICATION_ID = 1;
		// A fixed id makes each new notification replace the previous one rather than stack.
		notificationManager.notify(NOTIFICATION_ID, mNotification);
	}
}
