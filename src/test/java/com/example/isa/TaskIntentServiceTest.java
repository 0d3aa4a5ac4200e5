/*
 * Runs TaskIntentService end to end under Robolectric against a real HTTP server. A separate JVM
 * runs the NewsServer stub on a free local port, and the system HTTP proxy properties send the
 * service's requests there. Each test writes news rows to a shared temp file and runs one check
 * synchronously through check(). It then inspects the posted notifications, the row count saved in
 * default shared preferences and the scheduled alarms. The server process and the file last for
 * the whole class, while the application, preferences and service are built anew for every test.
 */
package com.example.isa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TaskIntentServiceTest {
	static Process server;
	static Path news;
	static int port;
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	TaskIntentService service;

	@BeforeClass
	public static void startServer() throws Exception {
		news = Files.createTempFile("news", ".txt");
		// Binding port 0 picks a free port, and closing the socket right away frees it for the
		// server process.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/NewsServer.java", "" + port, news.toString()).inheritIO().start();
		// Waits at most 300 × 100 ms = 30 s until the server accepts connections.
		for (int i = 0; i < 300; i++)
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void setUp() {
		// The proxy sends every plain HTTP request to the local server, whatever host the
		// service's URL names; it is reset before each test because one test changes the port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		// Tasks run inline on the calling thread, so a check has finished when onHandleIntent
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.setupService(TaskIntentService.class);
	}

	void check(String... rows) throws Exception {
		Files.write(news, Arrays.asList(rows));
		service.onHandleIntent(new Intent());
		// Runs whatever was posted to the main looper, so results delivered there are in place
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void assertStarted(Class<?> started) {
		// getNextStartedService takes the oldest recorded start off the queue, so each call checks
		// the next start.
		assertEquals(started.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void launchingNewsStartsTheService() {
		Robolectric.buildActivity(News.class).setup();
		assertStarted(TaskIntentService.class);
	}

	@Test
	public void changedCountNotifiesAndSaves() throws Exception {
		// The saved count of 1 differs from the two rows for school 32, so a notification is
		// expected; the row for school 7 is not counted.
		prefs.edit().putInt("old_rows", 1).putBoolean("sound", false).putBoolean("vibrate", false).commit();
		check("32\told", "7\tanother school", "32\tرحلة مدرسية");
		Notification n = notifications.getNotification(1);
		assertEquals("تم تعديل الأخبار", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The server answers with the last matching row, so the newest subject becomes the text.
		assertEquals("رحلة مدرسية", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(News.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Notification.DEFAULT_LIGHTS, n.defaults);
		// With vibrate off, the vibration pattern is four zeros.
		assertArrayEquals(new long[4], n.vibrate);
		assertEquals(2, prefs.getInt("old_rows", 0));

		prefs.edit().putBoolean("sound", true).putBoolean("vibrate", true).commit();
		check("32\told", "32\tnew", "32\tnewest");
		n = notifications.getNotification(1);
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		// The second change reuses notification id 1, so it replaces the first instead of adding
		// another.
		assertEquals(1, notifications.size());
		assertEquals(3, prefs.getInt("old_rows", 0));
	}

	@Test
	public void firstCheckOnlySavesTheCount() throws Exception {
		// With no saved count, the first result is stored and nothing is notified.
		check("32\tone", "32\ttwo");
		assertEquals(0, notifications.size());
		assertEquals(2, prefs.getInt("old_rows", 0));
	}

	@Test
	public void failedCheckKeepsTheCount() throws Exception {
		prefs.edit().putInt("old_rows", 5).commit();
		// No row for school 32 makes the server answer with success 0, which leaves the count at
		// 5.
		check("7\tanother school");
		// With the proxy pointed at port 1, the request fails, as the assertions below require,
		// and JSONParser returns the empty object logged as "{}".
		System.setProperty("http.proxyPort", "1");
		check("32\tunseen");
		assertTrue(ShadowLog.getLogsForTag("Create Response").stream().anyMatch(log -> log.msg.equals("{}")));
		assertEquals(0, notifications.size());
		assertEquals(5, prefs.getInt("old_rows", 0));
	}

	@Test
	public void alarmRunsTheCheckAgainUntilStop() throws Exception {
		// A refresh value of "15" gives 15 × 60 × 1000 = 900000 ms in the expected trigger time.
		prefs.edit().putString("refresh", "15").commit();
		check();
		check();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Two checks still leave one alarm, so each check replaces the earlier alarm rather than
		// adding one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Robolectric's clock does not advance by itself, so elapsedRealtime is the same as when
		// the alarm was set.
		assertEquals(SystemClock.elapsedRealtime() + 900000, alarm.getTriggerAtMs());
		// Firing the alarm's PendingIntent reaches AlarmReceiver, which starts the service again.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertStarted(TaskIntentService.class);

		check();
		prefs.edit().putBoolean("stop", true).commit();
		check();
		// Once the stop preference is set, a check cancels the pending alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void stickyRestartWithNullIntent() {
		// START_STICKY asks the system to restart the service after it is killed, which then
		// delivers a null intent, as this call does.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
	}
}
