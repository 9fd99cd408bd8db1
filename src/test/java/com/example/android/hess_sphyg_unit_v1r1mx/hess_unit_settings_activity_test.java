/*
 * Checks the settings screen against the file it writes and the gauge screen that reads that file.
 * openSettings reaches the screen through the gauge screen's menu and builds it from the started
 * intent; enter fills the address and both spinners and clicks Update; saved reads back the single
 * string the file holds. The gauge helpers come from the main test by static import, so a packet
 * can be sent only after a gauge screen's scan is running.
 */
package com.example.android.hess_sphyg_unit_v1r1mx;

import static com.example.android.hess_sphyg_unit_v1r1mx.hess_unit_main_activity_test.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the gauge screen's menu, and its effect back there. */
@RunWith(RobolectricTestRunner.class)
public class hess_unit_settings_activity_test {

	static hess_unit_settings_activity openSettings(hess_unit_main_activity main) {
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
		return Robolectric.buildActivity(hess_unit_settings_activity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Spinner position 0 is Yes and 1 is No, as the saved strings show: entering 0, 0 saves Yes
	 * for both.
	 */
	static void enter(hess_unit_settings_activity settings, String address, int diag, int flip) {
		((EditText) settings.findViewById(R.id.deviceaddr)).setText(address);
		((Spinner) settings.findViewById(R.id.displaydiag)).setSelection(diag);
		((Spinner) settings.findViewById(R.id.fliporientation)).setSelection(flip);
		click(settings, settings.getString(R.string.settings_update));
	}

	/**
	 * The file holds one string written by writeUTF, so readUTF reads it whole; each setting sits
	 * between tags named after it.
	 */
	static String saved() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		try (DataInputStream in = new DataInputStream(app.openFileInput("hessbpsettings.txt"))) {
			return in.readUTF();
		}
	}

	static String selected(hess_unit_settings_activity settings, int spinner) {
		return ((Spinner) settings.findViewById(spinner)).getSelectedItem().toString();
	}

	@Test
	public void settingsScreenShowsSavesAndGoesBack() throws Exception {
		hess_unit_settings_activity settings = openSettings(start(true));
		// Before any update the screen shows the defaults the gauge screen wrote at start.
		assertEquals("0000", text(settings, R.id.deviceaddr));
		assertEquals("No", selected(settings, R.id.displaydiag));
		assertEquals("No", selected(settings, R.id.fliporientation));

		enter(settings, "1A2B", 0, 0);
		assertEquals(settings.getString(R.string.System_SettingsUpdated), ShadowToast.getTextOfLatestToast());
		assertEquals("<deviceaddr>1A2B</deviceaddr><displaydiag>Yes</displaydiag>"
				+ "<fliporientation>Yes</fliporientation>", saved());
		click(settings, "Navigate up");
		assertTrue(settings.isFinishing());
	}

	@Test
	public void savedSettingsTakeEffectBackOnTheGaugeScreen() {
		ActivityController<hess_unit_main_activity> controller = launch(true);
		hess_unit_main_activity main = controller.get();
		idle(5000);
		click(main, "Inflate");
		idle(300);
		send(packet(20, 0, 2, 120, 90, 10, 0, 80, 70, 10, 0, 72, 62, 10, 0));

		hess_unit_settings_activity settings = openSettings(main);
		// Pausing before Update and resuming after mirrors going to settings and back; the needle
		// raised and the trend running before must both be reset.
		controller.pause();
		enter(settings, "1A2B", 0, 0);
		controller.resume();

		assertEquals(View.VISIBLE, main.findViewById(R.id.bpdiagcurrent).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertEquals(0f, hess_unit_main_activity.bpNeedle, 0f);
		idle(1000);
		assertEquals("trends reset", NO_READINGS, text(main, R.id.bpdiagcurrent));
		send(packet(20, 0, 1, 120, 80, 72));
		// The old address 0000 is now refused and 0x1A2B accepted.
		assertEquals("old address", NO_READINGS, text(main, R.id.bpdiagcurrent));
		send(packet(20, 0x1A2B, 1, 120, 80, 72));
		assertEquals("Sys:120 Dia:80 Pulse:72", text(main, R.id.bpdiagcurrent));
	}

	@Test
	public void addressIsCheckedAndMissingTagsFallBackToDefaults() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// No gauge screen has run in this test, so no file exists yet and the screen shows the
		// file error toast.
		hess_unit_settings_activity noFile = Robolectric.buildActivity(hess_unit_settings_activity.class).setup().get();
		assertEquals(app.getString(R.string.System_FileErr0001), ShadowToast.getTextOfLatestToast());
		// A non-hex digit or only three characters are refused and the field reset to 0000, yet
		// the spinners still save, as the string after the second entry shows.
		enter(noFile, "12G4", 1, 1);
		assertEquals("0000", text(noFile, R.id.deviceaddr));
		enter(noFile, "123", 0, 1);
		assertEquals("0000", text(noFile, R.id.deviceaddr));
		assertEquals("<deviceaddr>0000</deviceaddr><displaydiag>Yes</displaydiag>"
				+ "<fliporientation>No</fliporientation>", saved());

		// Without the fliporientation tag that setting falls back to No on both screens, giving
		// reverse portrait, while the tags present are used.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("hessbpsettings.txt", Context.MODE_PRIVATE))) {
			out.writeUTF("<deviceaddr>00FF</deviceaddr><displaydiag>Yes</displaydiag>");
		}
		hess_unit_settings_activity settings = Robolectric.buildActivity(hess_unit_settings_activity.class).setup().get();
		assertEquals("00FF", text(settings, R.id.deviceaddr));
		assertEquals("Yes", selected(settings, R.id.displaydiag));
		assertEquals("No", selected(settings, R.id.fliporientation));
		hess_unit_main_activity main = start(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, main.getRequestedOrientation());
		idle(5000);
		send(packet(20, 0x00FF, 1, 120, 80, 72));
		assertEquals("Sys:120 Dia:80 Pulse:72", text(main, R.id.bpdiagcurrent));
	}
}
