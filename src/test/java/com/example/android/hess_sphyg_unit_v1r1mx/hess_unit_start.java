package com.example.android.hess_sphyg_unit_v1r1mx;

import static com.example.android.hess_sphyg_unit_v1r1mx.hess_unit_main_activity_test.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, not a test: Robolectric stands in for the tablet and its Bluetooth. It starts
 * the manifest's launcher activity with Bluetooth on, lets 5 s pass so the first scan starts, prints
 * what the gauge screen shows and saves it as target/hess_unit_main_display.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class hess_unit_start {
	@Test
	public void startGaugeScreen() throws Exception {
		hess_unit_main_activity main = start(true);
		idle(5000);
		TextView diag = (TextView) main.findViewById(R.id.bpdiagcurrent);
		System.out.println("Title:      " + text(main, R.id.toolbar_title));
		System.out.println("Diag line:  " + diag.getText() + (diag.getVisibility() == View.VISIBLE ? "" : " (hidden: display diag No)"));
		System.out.println("BLE scans:  " + shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size() + " running");
		View screen = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/hess_unit_main_display.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen:     target/hess_unit_main_display.png");
	}
}
