/*
 * Drives the gauge screen through Robolectric as the tablet would use it: each test starts the
 * manifest's launcher activity, advances the main looper's clock with idle so the activity's timed
 * Handler work runs, then checks views, the static needle value, played sounds and the shadow
 * Bluetooth scanner. Control packets reach the app by building a 23-byte packet, wrapping it as
 * manufacturer-specific advertising data and handing it to the callback of the scan the app itself
 * started. Because of that, send works only once a scan is active, which is why most tests idle
 * 5000 ms first. The helpers are static and shared with the settings tests.
 */
package com.example.android.hess_sphyg_unit_v1r1mx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * The gauge screen, started from the manifest's launcher activity with the main looper's clock
 * advanced so that its own Handler loops run.
 */
@RunWith(RobolectricTestRunner.class)
public class hess_unit_main_activity_test {

	/**
	 * The diagnostics text when no readings are set: at start, after a clear packet, and after
	 * returning from new settings.
	 */
	static final String NO_READINGS = "Sys:--- Dia:--- Pulse:---";

	/**
	 * The process-wide default adapter, whose shadow the tests switch on or off and whose scanner
	 * shadow lists the scans started.
	 */
	static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/** Starts the launcher activity, as the device does, with Bluetooth on or off. */
	static ActivityController<hess_unit_main_activity> launch(boolean bluetoothOn) {
		// Bluetooth state is set before setup() because the start steps already decide whether to
		// ask for Bluetooth and finish.
		shadowOf(adapter()).setEnabled(bluetoothOn);
		Context app = RuntimeEnvironment.getApplication();
		// Launching through the package's launch intent, and checking its target, fails here if
		// the manifest launches some other activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(hess_unit_main_activity.class.getName(), launch.getComponent().getClassName());
		// setup() runs create, start, post-create, resume and visible, so the returned activity is
		// already showing.
		return Robolectric.buildActivity(hess_unit_main_activity.class, launch).setup();
	}

	static hess_unit_main_activity start(boolean bluetoothOn) {
		return launch(bluetoothOn).get();
	}

	/**
	 * Runs every main-looper task due within the span in time order, including tasks posted
	 * meanwhile, so a loop that reposts itself each second runs once per idle second.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Clicks the view that shows this word, as its text or its description. */
	static void click(Activity activity, String word) {
		// findViewsWithText matches case-insensitively by containment, so the first view in
		// hierarchy order is clicked; "Navigate up" finds the toolbar's up button by its content
		// description.
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, word,
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertFalse("no view shows " + word, found.isEmpty());
		found.get(0).performClick();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int titleColor(Activity activity) {
		return ((TextView) activity.findViewById(R.id.toolbar_title)).getCurrentTextColor();
	}

	/** A 23-byte control packet: device type, address, transmission type, data, checksum. */
	static byte[] packet(int deviceType, int address, int type, int... data) {
		// Bytes 0 to 2 stay zero and data start at byte 7, so at most 15 values fit before the
		// checksum, each keeping only its low 8 bits.
		byte[] p = new byte[23];
		p[3] = (byte) deviceType;
		p[4] = (byte) (address >> 8);
		p[5] = (byte) address;
		p[6] = (byte) type;
		for (int i = 0; i < data.length; i++) p[7 + i] = (byte) data[i];
		int sum = 0;
		// All 23 bytes then sum to 255 modulo 256: for packet(20, 0, 1, 120, 80, 72) the first 22
		// sum to 293, low byte 37, so byte 22 is 218.
		for (int i = 0; i < 22; i++) sum += p[i] & 0xff;
		p[22] = (byte) (255 - (sum & 0xff));
		return p;
	}

	/** Advertises the bytes as manufacturer-specific data to the scan the app has running. */
	static void send(byte[] packetBytes) {
		// Length byte counts type, two identifier bytes and the packet (26 for 23 bytes); 0xFF
		// marks manufacturer data; the identifier goes low byte first, leaving byte 3 zero.
		byte[] advert = new byte[packetBytes.length + 4];
		advert[0] = (byte) (packetBytes.length + 3);
		advert[1] = (byte) 0xff;
		advert[2] = 0x59;
		System.arraycopy(packetBytes, 0, advert, 4, packetBytes.length);
		ScanResult result = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"),
				ScanRecord.parseFromBytes(advert), -50, 0);
		// Only the first active scan gets the result, so get(0) fails unless the app's scan is
		// already running.
		shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().get(0).scanCallback()
				.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
	}

	@Test
	public void startShowsGaugeAndCreatesDefaultSettings() throws Exception {
		hess_unit_main_activity activity = start(true);

		assertEquals(NO_READINGS, text(activity, R.id.bpdiagcurrent));
		assertEquals(View.GONE, activity.findViewById(R.id.bpdiagcurrent).getVisibility());
		assertEquals(activity.getString(R.string.app_name), text(activity, R.id.toolbar_title));
		assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		// The needle value is static, so tests read and set it on the class directly.
		assertEquals(0f, hess_unit_main_activity.bpNeedle, 0f);
		assertEquals(600, hess_unit_main_activity.scaledbg.getWidth());
		// With fliporientation No the screen is reverse portrait; the settings tests show Yes
		// giving portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
		assertEquals("<deviceaddr>0000</deviceaddr><displaydiag>No</displaydiag>"
				+ "<fliporientation>No</fliporientation>", hess_unit_settings_activity_test.saved());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndCloses() {
		hess_unit_main_activity activity = start(false);

		// With Bluetooth off the activity requests enabling it and finishes instead of showing the
		// gauge.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void locationGatePassesTabletWithNetworkLocationOn() {
		// This model name together with an enabled network provider lets the location check pass;
		// the next started intent may be anything but location settings.
		ShadowBuild.setModel("RCT6873W42M");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		hess_unit_main_activity activity = start(true);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertTrue(next == null || !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction()));
		idle(5000);
		assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gaugeDrawsNeedleAndTailAtTheReadingsAngle() {
		hess_unit_main_activity activity = start(true);
		View gauge = activity.findViewById(R.id.canvasarea);
		// {reading, x, y of a needle pixel, x, y of a tail pixel}: 0 points down, 100 at about
		// 292.7 degrees, and above 304 the needle stays at 342.5 degrees.
		float[][] cases = { {0, 302, 560, 302, 240}, {100, 71, 210, 337, 320}, {400, 377, 544, 293, 278} };
		for (float[] c : cases) {
			// Setting the value and drawing the view into a 600 by 600 bitmap checks drawing
			// alone, without inflate timing.
			hess_unit_main_activity.bpNeedle = c[0];
			Bitmap drawn = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
			gauge.draw(new Canvas(drawn));
			assertEquals("needle at " + c[0], Color.LTGRAY, drawn.getPixel((int) c[1], (int) c[2]));
			assertEquals("tail at " + c[0], Color.LTGRAY, drawn.getPixel((int) c[3], (int) c[4]));
			// The pin is needle-coloured at every angle and a face pixel never is, so a needle
			// painted everywhere fails.
			assertEquals("pin", Color.LTGRAY, drawn.getPixel(302, 306));
			assertNotEquals("face", Color.LTGRAY, drawn.getPixel(150, 450));
		}
	}

	@Test
	public void inflateRaisesNeedleBy25PerClick() {
		hess_unit_main_activity activity = start(true);

		// Each click raises the target; the needle climbs toward it over a few hundred ms: 10 at
		// 100 ms, stopping at 26, then 52 after the second click.
		click(activity, "Inflate");
		idle(100);
		assertEquals(10f, hess_unit_main_activity.bpNeedle, 0f);
		idle(300);
		assertEquals(26f, hess_unit_main_activity.bpNeedle, 0f);
		click(activity, "Inflate");
		idle(400);
		assertEquals(52f, hess_unit_main_activity.bpNeedle, 0f);

		// Near the top the target is the 304 cap; the needle stops there, so deflation can start.
		for (int i = 0; i < 10; i++) {
			click(activity, "Inflate");
			idle(300);
		}
		assertEquals(304f, hess_unit_main_activity.bpNeedle, 0f);
		// Slow deflation takes 5 a second, so 0.5 s lowers 304 to 301.5.
		click(activity, "Deflate");
		idle(500);
		assertEquals(301.5f, hess_unit_main_activity.bpNeedle, 0f);
	}

	@Test
	public void deflateLowersSlowlyThenFastAndStopsAtZero() {
		hess_unit_main_activity activity = start(true);
		click(activity, "Inflate");
		idle(300);

		click(activity, "Deflate");
		idle(500);
		assertEquals(23.5f, hess_unit_main_activity.bpNeedle, 0f);
		// A second Deflate switches to fast deflation: from 23.5 below 5 within 250 ms, and held
		// at 0 by 400 ms rather than going negative.
		click(activity, "Deflate");
		idle(250);
		assertTrue(hess_unit_main_activity.bpNeedle < 5f);
		idle(150);
		assertEquals(0f, hess_unit_main_activity.bpNeedle, 0f);
	}

	@Test
	public void controlPacketsSetClearAndTrendTheReadings() {
		hess_unit_main_activity activity = start(true);
		idle(5000);

		// Type 1 sets all three readings at once and turns the title cyan, back to white within
		// 1.5 s; type 0 clears them.
		send(packet(20, 0, 1, 120, 80, 72));
		assertEquals("Sys:120 Dia:80 Pulse:72", text(activity, R.id.bpdiagcurrent));
		assertEquals(Color.CYAN, titleColor(activity));
		idle(1500);
		assertEquals(Color.WHITE, titleColor(activity));

		send(packet(20, 0, 0));
		assertEquals(NO_READINGS, text(activity, R.id.bpdiagcurrent));

		// Each trend group is start, end, tick count and use-existing flag; Sys steps (120 - 90) /
		// 10 = 3 a second, so 117 after 1 s and 90 after 10 s. Address 65535 is applied though the
		// saved address is 0000.
		send(packet(20, 65535, 2, 120, 90, 10, 0, 80, 70, 10, 0, 72, 62, 10, 0));
		idle(1000);
		assertEquals("Sys:117 Dia:79 Pulse:71", text(activity, R.id.bpdiagcurrent));
		idle(9000);
		assertEquals("Sys:90 Dia:70 Pulse:62", text(activity, R.id.bpdiagcurrent));
	}

	@Test
	public void packetsFailingAnyCheckChangeNothing() {
		hess_unit_main_activity activity = start(true);
		idle(5000);
		send(packet(20, 0, 1, 120, 80, 72));
		idle(1500);

		// Each differs from an accepted packet by one check: checksum off by one, 22 bytes, device
		// type 21, address 0x1234, or an exact repeat, which must not flash the title again.
		byte[] badChecksum = packet(20, 0, 1, 100, 60, 50);
		badChecksum[22]++;
		byte[] tooShort = new byte[22];
		System.arraycopy(packet(20, 0, 1, 100, 60, 50), 0, tooShort, 0, 22);
		byte[][] refused = { badChecksum, tooShort, packet(21, 0, 1, 100, 60, 50),
				packet(20, 0x1234, 1, 100, 60, 50), packet(20, 0, 1, 120, 80, 72) };
		for (byte[] p : refused) {
			send(p);
			assertEquals("Sys:120 Dia:80 Pulse:72", text(activity, R.id.bpdiagcurrent));
			assertEquals(Color.WHITE, titleColor(activity));
		}
	}

	@Test
	public void trendsFallAndRiseByStepAndInterval() {
		hess_unit_main_activity activity = start(true);
		idle(5000);

		// Sys falls 3 a tick; Dia rises 1 every 2 ticks; a pulse trend with equal ends stays.
		send(packet(20, 0, 2, 120, 90, 10, 0, 70, 80, 20, 0, 60, 60, 5, 0));
		idle(1000);
		assertEquals("Sys:117 Dia:70 Pulse:60", text(activity, R.id.bpdiagcurrent));
		idle(1000);
		assertEquals("Sys:114 Dia:71 Pulse:60", text(activity, R.id.bpdiagcurrent));
		// By 20 s both trends have ended: Sys held at 90 since tick 10, Dia reached 80 at tick 20.
		idle(18000);
		assertEquals("Sys:90 Dia:80 Pulse:60", text(activity, R.id.bpdiagcurrent));
		// With the use-existing flag, the trend runs from the value reached (90) to its end.
		send(packet(20, 0, 2, 200, 100, 10, 1, 80, 80, 1, 0, 60, 60, 1, 0));
		idle(1000);
		assertEquals("Sys:91 Dia:80 Pulse:60", text(activity, R.id.bpdiagcurrent));
	}

	@Test
	public void pulseBumpsNeedleAndDeflationPlaysTheQuartersSound() throws Exception {
		hess_unit_main_activity activity = start(true);
		idle(5000);
		// Pulse 60 gives one beat a second; five clicks then take the needle above systolic 120.
		send(packet(20, 0, 1, 120, 80, 60));
		for (int i = 0; i < 5; i++) {
			click(activity, "Inflate");
			idle(300);
		}
		float needle = hess_unit_main_activity.bpNeedle;
		assertTrue(needle > 120);
		idle(550);
		assertEquals("no beat above systolic", needle, hess_unit_main_activity.bpNeedle, 0f);

		// Deflation takes 5 a second; between 80 and 120 each beat (one a second at pulse 60)
		// puts 1 back and plays the sound of the needle's quarter: 110 up, 100, 90, below 90.
		click(activity, "Deflate");
		// From here the loop samples once a second: a second with a beat falls 4 and plays exactly
		// one sound, that of the needle's quarter; one without falls 5.
		idle(960);
		needle = hess_unit_main_activity.bpNeedle;
		int[] heard = new int[4];
		// Runs until the needle is at or below 70, past diastolic 80, so quiet seconds below the
		// range are checked too.
		while (needle > 70) {
			int[] before = played(activity);
			idle(1000);
			float fell = needle - (needle = hess_unit_main_activity.bpNeedle);
			int[] after = played(activity);
			int quarter = needle >= 110 ? 0 : needle >= 100 ? 1 : needle >= 90 ? 2 : 3;
			int sounds = 0;
			for (int q = 0; q < 4; q++) sounds += after[q] - before[q];
			if (sounds > 0) {
				assertEquals("one sound a beat at " + needle, 1, sounds);
				assertEquals("sound of the quarter at " + needle, 1, after[quarter] - before[quarter]);
				heard[quarter]++;
			}
			assertEquals("fall at " + needle, sounds > 0 ? 4f : 5f, fell, 0f);
		}
		for (int q = 0; q < 4; q++) assertTrue("korotkov" + (q + 1), heard[q] > 0);
	}

	static int[] played(hess_unit_main_activity activity) throws Exception {
		// mSounds is private, so reflection reads it; the shadow's per-resource playback lists
		// give cumulative counts compared before and after each second.
		Field f = hess_unit_main_activity.class.getDeclaredField("mSounds");
		f.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) f.get(activity));
		int[] korotkov = { R.raw.korotkov1, R.raw.korotkov2, R.raw.korotkov3, R.raw.korotkov4 };
		int[] counts = new int[4];
		for (int q = 0; q < 4; q++) counts[q] = pool.getResourcePlaybacks(korotkov[q]).size();
		return counts;
	}

	@Test
	public void scanLoopScansEvery5sAndRestartsBluetooth() {
		hess_unit_main_activity activity = start(true);
		BluetoothAdapter bluetooth = adapter();

		// A scan starts at 5 s, has stopped by 9.8 s, and the next starts at 10 s.
		idle(5000);
		assertEquals(1, shadowOf(bluetooth.getBluetoothLeScanner()).getActiveScans().size());
		idle(4800);
		assertEquals(0, shadowOf(bluetooth.getBluetoothLeScanner()).getActiveScans().size());
		idle(200);
		assertEquals(1, shadowOf(bluetooth.getBluetoothLeScanner()).getActiveScans().size());

		// Reset turns Bluetooth off; 5 s later the app turns it on again with a toast, and a
		// failed scan turns it off too.
		click(activity, activity.getString(R.string.ble_reset));
		assertFalse(bluetooth.isEnabled());
		idle(5000);
		assertEquals(activity.getString(R.string.System_EnablingBT), ShadowToast.getTextOfLatestToast());
		assertTrue(bluetooth.isEnabled());

		shadowOf(bluetooth.getBluetoothLeScanner()).getActiveScans().get(0).scanCallback()
				.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		assertFalse(bluetooth.isEnabled());
	}

	@Test
	public void closedScreenStopsItsLoopsSoAReopenedOneScansAlone() {
		// Destroying the first screen must stop its Handler loops, or the second start would find
		// two scans.
		ActivityController<hess_unit_main_activity> first = launch(true);
		idle(5000);
		first.pause().stop().destroy();

		start(true);
		idle(5000);
		assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());
	}

	@Test
	public void menuOpensAboutAndSettings() {
		hess_unit_main_activity activity = start(true);
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

		// performIdentifierAction runs each menu item as if chosen, starting its screen.
		toolbar.getMenu().performIdentifierAction(R.id.action_about, 0);
		assertEquals(hess_unit_about_activity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
		assertEquals(hess_unit_settings_activity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutScreenShowsWhatTheAppIsAndGoesBack() {
		hess_unit_main_activity main = start(true);
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_about, 0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		// Built from the intent the menu actually started; its text shows once, and the up arrow
		// finishes it.
		hess_unit_about_activity about = Robolectric.buildActivity(hess_unit_about_activity.class, opened).setup().get();

		ArrayList<View> found = new ArrayList<>();
		about.getWindow().getDecorView().findViewsWithText(found, about.getString(R.string.about_text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		click(about, "Navigate up");
		assertTrue(about.isFinishing());
	}
}
