/*
 * Animates a blood-pressure gauge needle and sets its target readings from Bluetooth LE
 * advertisements. The inflate and deflate buttons move the static bpNeedle value, and updateCanvas
 * redraws the canvas view after each change. A repeating scan passes each scan record's text to
 * constructPacket, which checks the length, the checksum and whether the packet is new.
 * onScanResult then filters by device type and address, and sets fixed readings, clears them, or
 * starts linear trends. Three self-reposting Handler loops share these fields: scanning every 5 s,
 * trend stepping every second, and a pulse loop that nudges the needle once per beat and plays one
 * of four sounds while deflating. Settings are read from a private file in onCreate and again in
 * onResume, and onPause and onResume return the readings and needle to rest.
 */
package com.example.android.hess_sphyg_unit_v1r1mx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs only while the default Bluetooth adapter exists and is enabled; otherwise onCreate and
 * onResume ask the user to enable it and finish.
 */
public class hess_unit_main_activity extends ActionBarActivity {

    /**
     * Needle position in display units. Every loop that moves it keeps it within 0..304, and each
     * loop calls updateCanvas afterwards so the view is redrawn.
     */
    public static float bpNeedle = 0 ;
    public hess_sphyg_plot hessSphygPlot;
    /**
     * Background bitmap scaled to 600 by 600 pixels in onCreate.
     */
    public static Bitmap scaledbg;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private Toolbar toolbar;
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();
    /**
     * Posts the delayed stop for each scan started by scanLeAdvertisements.
     */
    private Handler mBLEScanStopHandler = new Handler();
    private boolean mScanning = false;
    /**
     * A scan runs for 4750 ms of every 5000 ms scan-loop period, so it is stopped 250 ms before
     * the next one starts.
     */
    private int mScanPeriod = 4750;
    /**
     * Period of the scan loop in onCreate, and also its first delay.
     */
    private int mScanTimer = 5000;
    private static final String ble_uuid = "00001802-0000-1000-8000-00805f9b34fb";
    /**
     * Only packets whose byte 3, read as unsigned, equals this value are acted on.
     */
    private byte deviceType = 20;
    /**
     * Configured transmitter address, parsed as hex from the settings file. For example, "1234"
     * becomes 4660, which matches packet bytes 4 and 5 of 0x12 and 0x34.
     */
    private int deviceAddress = 0 ;
    /**
     * Copy of the last packet that passed every check in onScanResult. constructPacket compares
     * new packets against it so that repeated advertisements of the same packet are acted on only
     * once.
     */
    private byte[] lastValidPacket = new byte[23];
    /**
     * Trend tick period in ms. The durations in type 2 packets count these ticks, so a duration of
     * 40 means about 40 s.
     */
    private int mTrendTimer = 1000;
    /**
     * Delay between pulse-loop runs. It is set to 60000 / pulse ms, with a floor of 100, and is
     * reset to 1000 whenever readings are cleared.
     */
    private int mPulseTimer = 1000;
    private boolean mDisplayDIAG = false;
    private TextView mCurrentBPDIAGValue;
    /**
     * Fixed systolic and diastolic values from type 1 packets. While both are 0 the pulse loop
     * never moves the needle, because its range check would need 0 <= needle <= 0 together with
     * needle > 0.
     */
    private int basicBPSYS;
    private int basicBPDIA;
    /**
     * Current trend values. The trend loop moves them toward their End values, and the pulse loop
     * reads them while mBPTrendMode is true.
     */
    private int trendBPSYS;
    private int trendBPDIA;
    private int trendBPPULSE;
    /**
     * Trend start values, clamped to 1..250, unless a use-existing flag replaces them with the
     * current value.
     */
    private int trendBPSYSStart;
    private int trendBPDIAStart;
    private int trendBPPULSEStart;
    /**
     * Trend end values, clamped to 1..250. Each trend stops here.
     */
    private int trendBPSYSEnd;
    private int trendBPDIAEnd;
    private int trendBPPULSEEnd;
    /**
     * Trend durations in trend ticks, with a minimum of 1 so that the increment divisions never
     * divide by zero.
     */
    private int trendBPSYSDuration;
    private int trendBPDIADuration;
    private int trendBPPULSEDuration;
    /**
     * For each reading, Increment is the step size, IncrementInterval is the number of ticks
     * between steps, and TrendCounter counts ticks since the last step. All three are recomputed
     * by each type 2 packet.
     */
    private int BPSYSIncrement = 0;
    private int BPSYSIncrementInterval = 1;
    private int BPSYSTrendCounter = 0;
    private int BPDIAIncrement = 0;
    private int BPDIAIncrementInterval = 1;
    private int BPDIATrendCounter = 0;
    private int BPPULSEIncrement = 0;
    private int BPPULSEIncrementInterval = 1;
    private int BPPULSETrendCounter = 0;
    private boolean mPulse = false;
    /**
     * True after a type 2 packet; false after a type 0 or type 1 packet, onPause or onResume. It
     * selects trend or fixed values in the pulse loop and enables stepping in the trend loop.
     */
    private boolean mBPTrendMode = false;
    /**
     * Set by the first deflate click, and cleared when the needle reaches 0 or on an inflate
     * click. The deflate loops stop once it is false, and the pulse loop plays sounds only while
     * it is true.
     */
    private boolean mDeflating = false;
    private AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build();
    /**
     * At most two sounds can overlap; a further play takes a stream from an existing one.
     */
    private SoundPool mSounds =  new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(audioAttributes)
                .build();
    /**
     * Sample IDs returned by SoundPool.load. mSoundStreamID holds the stream of the most recent
     * play.
     */
    private int mKorotkov1Sound, mKorotkov2Sound, mKorotkov3Sound, mKorotkov4Sound, mSoundStreamID ;

    private static final String TAG = "hess_unit_main_activity" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the views and sounds, then either starts the three loops or, if Bluetooth is
        // unavailable or off, requests enabling and finishes.
        setContentView(R.layout.hess_unit_main_display);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is shown by toolbar_title, which also flashes for each accepted packet
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setTextColor(Color.WHITE);

        hessSphygPlot = (hess_sphyg_plot) findViewById(R.id.canvasarea);
        Bitmap backgroundimage = BitmapFactory.decodeResource(getResources(), R.drawable.sphygbackground);
        // Fixed 600x600 size with filtering enabled.
        scaledbg = Bitmap.createScaledBitmap(backgroundimage, 600, 600, true);
        bpNeedle = 0;
        // Draws the needle at rest before any loop runs.
        updateCanvas() ;
        mCurrentBPDIAGValue = (TextView) findViewById(R.id.bpdiagcurrent);
        mCurrentBPDIAGValue.setText("Sys:--- Dia:--- Pulse:---");
        // SoundPool.load is asynchronous, so a play issued before a sample finishes loading
        // produces no sound.
        mKorotkov1Sound = mSounds.load(this,R.raw.korotkov1,1);
        mKorotkov2Sound = mSounds.load(this,R.raw.korotkov2,1);
        mKorotkov3Sound = mSounds.load(this,R.raw.korotkov3,1);
        mKorotkov4Sound = mSounds.load(this,R.raw.korotkov4,1);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Everything up to the matching else, including all three loops, runs only when the
        // adapter is present and enabled at creation.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            ImageButton bleReset = (ImageButton)findViewById(R.id.toolbar_ble_reset_button);
            // Disabling Bluetooth here is followed by the scan loop's else branch, which
            // re-enables it on its next pass up to 5 s later.
            bleReset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.disable();
                    }
                }
            });
            mBluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            // On model RCT6873W42M, open the location settings and exit if the network location provider is off
            Boolean requireLocation = false;
            String tabletModel = Build.MODEL.trim();
            if (tabletModel.equals("RCT6873W42M")) { requireLocation = true; }

            if (requireLocation) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // NETWORK_PROVIDER
                if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(enableLocationIntent);
                    System.exit(0);
                    return;
                }
            }
            String filename = "hessbpsettings.txt";
            // Stays a single space when the file cannot be read, so every tag lookup returns null
            // and the defaults below apply.
            String settingsdata = " ";
            try
            {
                DataInputStream dis = new DataInputStream(openFileInput(filename));
                // readUTF reads back the single length-prefixed string that createnewsettingsfile
                // writes with writeUTF.
                try { settingsdata = dis.readUTF(); } finally { dis.close(); }
            }
            // If the settings file does not exist, create a new one
            catch (FileNotFoundException fnf)
                {
                try
                    {
                    // On first run the new file holds the same defaults that the null fallbacks
                    // below supply, because settingsdata was not re-read.
                    createnewsettingsfile();
                    }
                catch (IOException e)
                    {
                    e.printStackTrace();
                    }
                }
            catch (IOException ioe)
                {
                // Any other read failure shows a message and continues with the defaults.
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                ioe.printStackTrace();
                }
            String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            // Missing tags fall back to defaults
            if (deviceaddr == null) { deviceaddr = "0000"; }
            String displaydiag = getXMLTagContents(settingsdata, "<displaydiag>", "</displaydiag>");
            if (displaydiag == null) { displaydiag = getResources().getString(R.string.English_YesNoArray_No); }
            String fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
            if (fliporientation == null) { fliporientation = getResources().getString(R.string.English_YesNoArray_No); }
            // A value that is not valid hex makes Integer.valueOf throw NumberFormatException
            // here.
            deviceAddress = Integer.valueOf(deviceaddr, 16);
            if (displaydiag.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
                { mDisplayDIAG = true; findViewById(R.id.bpdiagcurrent).setVisibility(View.VISIBLE); }
            else
                { mDisplayDIAG = false; findViewById(R.id.bpdiagcurrent).setVisibility(View.GONE); }
            // Reverse portrait by default
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            // Flip
            if (fliporientation.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
                { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
            // This recursive Handler runs the BLE scan in a loop, enabling Bluetooth when it is off
            final Handler BLEScanLoop = new Handler();
            // Scan loop: every mScanTimer ms it starts a scan when Bluetooth is on, or asks the
            // adapter to turn on when it is off.
            BLEScanLoop.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Once the activity is destroyed the runnable returns without reposting, which
                    // ends the loop.
                    if (isDestroyed()) { return; }
                    if (mBluetoothAdapter.isEnabled()) {
                        scanLeAdvertisements(true);
                        BLEScanLoop.postDelayed(this, mScanTimer);
                        }
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.System_EnablingBT), Toast.LENGTH_SHORT).show();
                        // enable() returns before the radio is on; the next pass 5 s later finds
                        // it enabled and scans.
                        mBluetoothAdapter.enable();
                        BLEScanLoop.postDelayed(this, mScanTimer);
                        }
                    }
                }, mScanTimer);
            // This recursive Handler runs the trend loop once a second to increment trends
            final Handler TrendLoop = new Handler();
            // The scan, trend and pulse loops re-post until the activity is destroyed, so they
            // keep running while it is paused. onPause and onResume only reset the fields these
            // loops read.
            TrendLoop.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) { return; }
                    // Stepping happens only in trend mode. Outside it, this loop just reposts
                    // itself.
                    if (mBPTrendMode) {
                        BPSYSTrendCounter++;
                        // With an interval of 2, a step happens on every second tick. With an
                        // interval of 0 or 1, a step happens on every tick.
                        if (BPSYSTrendCounter >= BPSYSIncrementInterval) {
                            BPSYSTrendCounter = 0;
                            // A decreasing trend (Start above End) subtracts the increment; the
                            // else branch handles rising and flat trends by adding it.
                            if (trendBPSYSStart > trendBPSYSEnd) {
                                // Steps only while the value lies between End and Start. A value
                                // outside that span is left unchanged, so that trend stops moving.
                                if (trendBPSYS >= trendBPSYSEnd && trendBPSYS <= trendBPSYSStart) {
                                    trendBPSYS = trendBPSYS - BPSYSIncrement;
                                    // Clamping to End stops a step from overshooting when the span
                                    // is not a multiple of the increment. Example: going from 100
                                    // down to 81 by 2 gives 83, then 81.
                                    if (trendBPSYS < trendBPSYSEnd) { trendBPSYS = trendBPSYSEnd; }
                                    // Any value at or below 0, or at or above 250, is replaced by
                                    // End.
                                    if (trendBPSYS <= 0 || trendBPSYS >= 250) { trendBPSYS = trendBPSYSEnd; }
                                }
                            }
                            else {
                                if (trendBPSYS >= trendBPSYSStart && trendBPSYS <= trendBPSYSEnd) {
                                    trendBPSYS = trendBPSYS + BPSYSIncrement;
                                    if (trendBPSYS > trendBPSYSEnd) { trendBPSYS = trendBPSYSEnd; }
                                    // When Start equals End, the value is End, the added 1
                                    // overshoots, and the clamp returns it to End, so a flat trend
                                    // holds steady.
                                    if (trendBPSYS <= 0 || trendBPSYS >= 250) { trendBPSYS = trendBPSYSEnd; }
                                }
                            }
                        }
                        // Diastolic follows the same step, range and clamp rules as systolic,
                        // using its own counter and interval.
                        BPDIATrendCounter++;
                        if (BPDIATrendCounter >= BPDIAIncrementInterval) {
                            BPDIATrendCounter = 0;
                            if (trendBPDIAStart > trendBPDIAEnd) {
                                if (trendBPDIA >= trendBPDIAEnd && trendBPDIA <= trendBPDIAStart) {
                                    trendBPDIA = trendBPDIA - BPDIAIncrement;
                                    if (trendBPDIA < trendBPDIAEnd) { trendBPDIA = trendBPDIAEnd; }
                                    if (trendBPDIA <= 0 || trendBPDIA >= 250) { trendBPDIA = trendBPDIAEnd; }
                                }
                            }
                            else {
                                if (trendBPDIA >= trendBPDIAStart && trendBPDIA <= trendBPDIAEnd) {
                                    trendBPDIA = trendBPDIA + BPDIAIncrement;
                                    if (trendBPDIA > trendBPDIAEnd) { trendBPDIA = trendBPDIAEnd; }
                                    if (trendBPDIA <= 0 || trendBPDIA >= 250) { trendBPDIA = trendBPDIAEnd; }
                                }
                            }
                        }
                        // Pulse follows the same rules, using its own counter and interval.
                        BPPULSETrendCounter++;
                        if (BPPULSETrendCounter >= BPPULSEIncrementInterval) {
                            BPPULSETrendCounter = 0;
                            if (trendBPPULSEStart > trendBPPULSEEnd) {
                                if (trendBPPULSE >= trendBPPULSEEnd && trendBPPULSE <= trendBPPULSEStart) {
                                    trendBPPULSE = trendBPPULSE - BPPULSEIncrement;
                                    if (trendBPPULSE < trendBPPULSEEnd) { trendBPPULSE = trendBPPULSEEnd; }
                                    if (trendBPPULSE <= 0 || trendBPPULSE >= 250) { trendBPPULSE = trendBPPULSEEnd; }
                                }
                            }
                            else {
                                if (trendBPPULSE >= trendBPPULSEStart && trendBPPULSE <= trendBPPULSEEnd) {
                                    trendBPPULSE = trendBPPULSE + BPPULSEIncrement;
                                    if (trendBPPULSE > trendBPPULSEEnd) { trendBPPULSE = trendBPPULSEEnd; }
                                    if (trendBPPULSE <= 0 || trendBPPULSE >= 250) { trendBPPULSE = trendBPPULSEEnd; }
                                }
                            }
                        }

                        // The beat period follows from the stepped pulse. For example, 75 beats
                        // per minute gives 60 / 75 * 1000 = 800 ms; the 100 ms floor is applied
                        // next.
                        float beepCalc = (60.0f / trendBPPULSE) * 1000.0f;
                        mPulseTimer = (int) beepCalc;
                        if (mPulseTimer < 100) { mPulseTimer = 100; }
                        mPulse = true;
                        // The readout text updates every tick even when the view is hidden by the
                        // display setting.
                        mCurrentBPDIAGValue.setText("Sys:" + trendBPSYS + " Dia:" + trendBPDIA + " Pulse:" + trendBPPULSE);
                    }

                    // Reposts whether or not trend mode is on, so the loop runs for the activity's
                    // whole life.
                    TrendLoop.postDelayed(this, mTrendTimer);
                }
            }, mTrendTimer);
            // This recursive Handler increments the needle
            final Handler PulseLoop = new Handler();
            PulseLoop.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) { return; }
                    // Takes the values from the trend fields in trend mode and from the fixed
                    // fields otherwise. The range test includes both ends.
                    int thisSYS;
                    int thisDIA;
                    boolean bumpNeedle = false;
                    if (mBPTrendMode)
                    {
                        thisSYS = trendBPSYS; thisDIA = trendBPDIA;
                        if (bpNeedle >= trendBPDIA && bpNeedle <= trendBPSYS)
                            {bumpNeedle = true;}
                    }
                    else
                    {
                        thisSYS = basicBPSYS; thisDIA = basicBPDIA;
                        if (bpNeedle >= basicBPDIA && bpNeedle <= basicBPSYS)
                            {bumpNeedle = true;}
                    }
                    // Once per beat the needle rises by 1, but only while it sits between
                    // diastolic and systolic; a needle at rest at 0 stays there.
                    if (bumpNeedle && bpNeedle > 0) {
                        // With a pulse of 60 the needle gains 1 per second while in range. During
                        // a slow deflate of 5 per second, this leaves a net fall of 4 per second.
                        bpNeedle = bpNeedle + 1;
                        if (bpNeedle < 0) {
                            bpNeedle = 0;
                        }
                        if (bpNeedle > 304) {
                            bpNeedle = 304;
                        }
                        updateCanvas();
                        if (mDeflating) {
                            // The systolic-to-diastolic range, clamped to 0..250, is cut into
                            // quarters measured from diastolic, and the needle's quarter chooses
                            // the sound. Example: systolic 120 and diastolic 80 give range 40 and
                            // quarter 10. A needle at 112 or more (110 and up) plays sound 1, 100
                            // to below 110 plays sound 2, 90 to below 100 plays sound 3, and below
                            // 90 plays sound 4.
                            float sysdiaRange = thisSYS - thisDIA;
                            if (sysdiaRange <= 0) { sysdiaRange = 0; }
                            if (sysdiaRange > 250) { sysdiaRange = 250; }
                            float quarterRange = sysdiaRange / 4.0f;
                            // A zero range (systolic not above diastolic) plays nothing.
                            if (sysdiaRange > 0) {
                                // The four conditions are disjoint, so at most one sound plays per
                                // beat. The needle value tested here is the one after the +1 step.
                                if (bpNeedle >= (thisDIA + (3.0f * quarterRange))) {
                                    mSoundStreamID = mSounds.play(mKorotkov1Sound, 1.0f, 1.0f, 1, 0, 1.0f);
                                }
                                if (bpNeedle >= (thisDIA + (2.0f * quarterRange)) &&
                                        bpNeedle < (thisDIA + (3.0f * quarterRange))) {
                                    mSoundStreamID = mSounds.play(mKorotkov2Sound, 1.0f, 1.0f, 1, 0, 1.0f);
                                }
                                if (bpNeedle >= (thisDIA + (1.0f * quarterRange)) &&
                                        bpNeedle < (thisDIA + (2.0f * quarterRange))) {
                                    mSoundStreamID = mSounds.play(mKorotkov3Sound, 1.0f, 1.0f, 1, 0, 1.0f);
                                }
                                if (bpNeedle < (thisDIA + (1.0f * quarterRange))) {
                                    mSoundStreamID = mSounds.play(mKorotkov4Sound, 1.0f, 1.0f, 1, 0, 1.0f);
                                }
                            }
                        }
                    }
                    // Loop
                    PulseLoop.postDelayed(this, mPulseTimer);
                }
            }, mPulseTimer);
            }

        else {
            // Without an enabled adapter no loop is started. The activity asks for Bluetooth to be
            // enabled and closes itself.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            }

    }

    // Inflates the toolbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hess_unit_main_toolbar_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    // Intercept menu item selected for Toolbar manipulation
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The about and settings items open their activities and report the event handled. Other
        // items go to the superclass.
        boolean toolbarResult;
        int id = item.getItemId();

        if (id == R.id.action_about)
            {
            hessaboutpage();
            toolbarResult = true;
            }
        else if (id == R.id.action_settings)
            {
            hesssettingspage();
            toolbarResult = true;
        }
        else
            {
            toolbarResult = super.onOptionsItemSelected(item);
            }

        return toolbarResult;
    }

    public void hessaboutpage() {
        //Create explicit intent
        Intent intent = new Intent(this, hess_unit_about_activity.class);
        // Start the new activity
        startActivity(intent);
    }

    public void hesssettingspage() {
        Intent intent = new Intent(this, hess_unit_settings_activity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // Each return to the foreground re-reads the settings, so changes saved by the settings
        // activity apply here without restarting.
        super.onResume();
        if (clickWait + transmitClickDelay < System.currentTimeMillis())
            {transmitClickable = true;}

        try {
            TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
            toolbar_title.setTextColor(Color.WHITE);
            }
        catch (Exception e) {}

        // Unlike onCreate, a missing file here only shows a message and leaves the defaults in
        // force; it does not create the file.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            String filename = "hessbpsettings.txt";
            String settingsdata = " ";
            try
            {
                DataInputStream dis = new DataInputStream(openFileInput(filename));
                try { settingsdata = dis.readUTF(); } finally { dis.close(); }
            }
            catch (FileNotFoundException fnf)
            {
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
            }
            catch (IOException ioe)
            {
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                ioe.printStackTrace();
            }
            String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            // Missing tags fall back to defaults
            if (deviceaddr == null) { deviceaddr = "0000"; }
            String displaydiag = getXMLTagContents(settingsdata, "<displaydiag>", "</displaydiag>");
            if (displaydiag == null) { displaydiag = getResources().getString(R.string.English_YesNoArray_No); }
            String fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
            if (fliporientation == null) { fliporientation = getResources().getString(R.string.English_YesNoArray_No); }
            deviceAddress = Integer.valueOf(deviceaddr, 16);
            if (displaydiag.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
                { mDisplayDIAG = true; findViewById(R.id.bpdiagcurrent).setVisibility(View.VISIBLE); }
            else
                { mDisplayDIAG = false; findViewById(R.id.bpdiagcurrent).setVisibility(View.GONE); }
            // Reverse portrait by default
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            // Flip
            if (fliporientation.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
                { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
            // Clears readings and trend mode and drops the needle to 0. The loops started in
            // onCreate keep running and see these values.
            mBPTrendMode = false;
            mPulseTimer = 1000;
            mPulse = false;
            mCurrentBPDIAGValue = (TextView) findViewById(R.id.bpdiagcurrent);
            mCurrentBPDIAGValue.setText("Sys:--- Dia:--- Pulse:---");
            bpNeedle = 0;
            updateCanvas() ;
            }
        else
            {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pulse loop checks isDestroyed() before reaching play, so it does not play sounds
        // through the released pool.
        mSounds.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Performs the same reset as onResume, so a paused screen shows no readings and an empty
        // gauge.
        mBPTrendMode = false;
        mPulseTimer = 1000;
        mPulse = false;
        mCurrentBPDIAGValue = (TextView) findViewById(R.id.bpdiagcurrent);
        mCurrentBPDIAGValue.setText("Sys:--- Dia:--- Pulse:---");
        bpNeedle = 0;
        updateCanvas() ;
    }

    /**
     * Each click starts its own 10 ms loop that raises the needle by 25 units. Overlapping clicks
     * run their loops side by side and raise the needle faster.
     */
    public void onInflateButtonClick(View view) {
        final float needleTarget;
        // Clearing mDeflating ends any running deflate loop on its next pass, and it also silences
        // the sounds.
        mDeflating = false;
        float checkTarget = bpNeedle + 25;
        // The target is capped at the gauge maximum of 304; for example, from 290 the target is
        // 304, not 315.
        if (checkTarget > 304) { checkTarget = 304; }
        needleTarget = checkTarget;
        // This recursive Handler increments the needle
        final Handler DrawLoop = new Handler();
        DrawLoop.postDelayed(new Runnable() {
            @Override
            public void run() {
                bpNeedle = bpNeedle + 1;
                if (bpNeedle < 0) { bpNeedle = 0; }
                if (bpNeedle > 304) { bpNeedle = 304; }
                updateCanvas();
                // The check runs after the step, so the loop stops one unit past the target, or at
                // the 304 cap. From 0 the needle ends at 26.
                if (bpNeedle <= needleTarget && bpNeedle < 304) { DrawLoop.postDelayed(this, 10); }
            }
        }, 10);
        }

    /**
     * The first click starts a slow leak of 0.5 every 100 ms, or 5 units per second. A click while
     * already deflating adds a fast loop of 2 every 25 ms, or 80 units per second, which runs
     * alongside the slow one.
     */
    public void onDeflateButtonClick(View view) {
        if (mDeflating)
            {
            // This recursive Handler decrements the needle quicker
            final Handler DrawLoop = new Handler();
            DrawLoop.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bpNeedle = bpNeedle - 2;
                    // Reaching 0 clears mDeflating, which also ends the slow loop and any other
                    // deflate loop on its next pass.
                    if (bpNeedle <= 0) { bpNeedle = 0; mDeflating = false; }
                    if (bpNeedle > 304) { bpNeedle = 304; }
                    updateCanvas();
                    // Stops once the needle is at 0 or an inflate click has cleared mDeflating.
                    if (bpNeedle > 0 && mDeflating) { DrawLoop.postDelayed(this, 25); }
                }
            }, 25);
            }
        else
            {
            // This recursive Handler decrements the needle
            mDeflating = true;
            final Handler DrawLoop = new Handler();
            DrawLoop.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bpNeedle = bpNeedle - 0.5f;
                    if (bpNeedle <= 0) { bpNeedle = 0; mDeflating = false; }
                    if (bpNeedle > 304) { bpNeedle = 304; }
                    updateCanvas();
                    // The slow loop continues only while mDeflating is true, so an inflate click
                    // also ends it.
                    if (bpNeedle > 0 && mDeflating) { DrawLoop.postDelayed(this, 100); }
                }
            }, 100);
            }
        }

    /**
     * Writes the default settings as one writeUTF string in the tag format that getXMLTagContents
     * parses. MODE_PRIVATE replaces any existing file.
     */
    public void createnewsettingsfile() throws IOException
        {
        String filename = "hessbpsettings.txt";
        String deviceaddr = "0000";
        String displaydiag = "No";
        String fliporientation = "No";
        String tofile = "";
        tofile = tofile + "<deviceaddr>" + deviceaddr + "</deviceaddr>";
        tofile = tofile + "<displaydiag>" + displaydiag + "</displaydiag>";
        tofile = tofile + "<fliporientation>" + fliporientation + "</fliporientation>";
        // IO failures propagate to the caller; onCreate prints them and keeps the in-memory
        // defaults.
        DataOutputStream dos = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
        dos.writeUTF(tofile);
        dos.close();
        }

    public String getXMLTagContents(String data, String startTag, String endTag)
    // Returns anything between startTag and endTag, EXCLUDING tags!
    {
        String tagContents = null;
        // Only the first occurrence of each tag counts. For example, in "<a>12</a>" with tags
        // "<a>" and "</a>", the start is 0, the end is 5, and substring(3, 5) returns "12".
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);

        // If either tag is missing, the result is null, and callers replace it with a default.
        if (taStart >= 0 && taEnd >= 0)
        {
            // startTag.length() + taStart is the index just after the start tag
            tagContents = data.substring(startTag.length() + taStart, taEnd);
        }
        return tagContents;
    }

    /**
     * With true, schedules the stop first and then starts an unfiltered low-latency scan. With
     * false, stops the scan at once. Both directions skip the scanner call when Bluetooth is off.
     */
    private void scanLeAdvertisements(boolean enable) {
        if (enable) {

            // The stop is queued before the start, so each started scan ends mScanPeriod ms later
            // even if a later start is skipped.
            mBLEScanStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    if (mBluetoothAdapter.isEnabled())
                        {mBluetoothLeScanner.stopScan(mScanCallback);}
                }

            }, mScanPeriod);

            mScanning = true;
            // An empty filter list means every advertisement in range reaches the callback, and
            // the packet checks do all the filtering.
            List<ScanFilter> filters = new ArrayList<>();
            // The UUID filter is built but not added, so the scan is unfiltered
            ScanFilter scanFilterUUID = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID.fromString(ble_uuid)))
                    .build();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            if (mBluetoothAdapter.isEnabled())
                {mBluetoothLeScanner.startScan(filters, settings, mScanCallback);}

        } else {
            mScanning = false;
            if (mBluetoothAdapter.isEnabled())
                { mBluetoothLeScanner.stopScan(mScanCallback); }
        }
    }

    /**
     * Handles each advertisement. A packet is acted on only if constructPacket returns 0, byte 3
     * matches deviceType, and bytes 4 and 5 match deviceAddress or 65535. Byte 6 then selects
     * reset (0), fixed readings (1) or trends (2).
     */
    private ScanCallback mScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (result != null) {
                        if (result.getScanRecord() != null) {
                            // The manufacturer data is taken from the scan record's string form
                            // and parsed by constructPacket.
                            String advertData = result.getScanRecord().toString();
                            // A fresh buffer per result keeps a partly parsed packet from mixing
                            // with an earlier one. A rejected packet leaves it at all zero bytes.
                            byte[] thePacket = new byte[23];
                            int packetStatus = constructPacket(advertData, thePacket, lastValidPacket);
                            int transmitDeviceType = thePacket[3];
                            // Java bytes are signed, so adding 256 maps -128..-1 to 128..255. The
                            // same step recurs for every field below.
                            if (transmitDeviceType < 0) {transmitDeviceType = 256 + transmitDeviceType;}
                            if (packetStatus == 0 && transmitDeviceType == deviceType) {
                                int transmitDeviceMSB = thePacket[4];
                                if (transmitDeviceMSB < 0) {transmitDeviceMSB = 256 + transmitDeviceMSB;}
                                int transmitDeviceLSB = thePacket[5];
                                if (transmitDeviceLSB < 0) {transmitDeviceLSB = 256 + transmitDeviceLSB;}
                                // Big-endian address: MSB 0x12 and LSB 0x34 give 18 * 256 + 52 =
                                // 4660.
                                int transmitDeviceAddress = transmitDeviceMSB * 256 + transmitDeviceLSB;
                                // 65535 is accepted whatever address is configured.
                                if (transmitDeviceAddress == deviceAddress || transmitDeviceAddress == 65535)
                                    {
                                    try {
                                        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
                                        // The title turns cyan for 1500 ms on each accepted
                                        // packet. The runnable posted below restores white.
                                        toolbar_title.setTextColor(Color.CYAN);
                                        }
                                    catch (Exception e) {}
                                    final Handler PacketIndicator = new Handler();
                                    PacketIndicator.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Turn the flashing toolbar indicator off
                                        try
                                        {
                                            TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
                                            toolbar_title.setTextColor(Color.WHITE);
                                        }
                                        catch (Exception e) {}
                                    }
                                }, 1500);
                                    // The copy is taken only after the type and address checks, so
                                    // an identical packet arriving next returns status 2 and is
                                    // ignored.
                                    for (int i=0; i<23; i++) { lastValidPacket[i] = thePacket[i]; }
                                    int transType = thePacket[6];
                                    if (transType < 0) {transType = 256 + transType;}
                                    // Type 0 clears both modes. With the fixed values at 0, the
                                    // pulse loop stops moving the needle.
                                    if (transType == 0) {
                                        // Initialise default - Stop BPDIAG recursion
                                        mBPTrendMode = false;
                                        mPulseTimer = 1000;
                                        basicBPSYS = 0;
                                        basicBPDIA = 0;
                                        mCurrentBPDIAGValue.setText("Sys:--- Dia:--- Pulse:---");
                                        }
                                    if (transType == 1) {
                                        // Transmit current value - Stop BPDIAG recursion
                                        mBPTrendMode = false;
                                        // Type 1 carries systolic, diastolic and pulse in bytes 7,
                                        // 8 and 9. Each is clamped to 1..250, so 0 becomes 1.
                                        int bpSYS = thePacket[7];
                                        if (bpSYS < 0) {bpSYS = 256 + bpSYS;}
                                        int bpDIA = thePacket[8];
                                        if (bpDIA < 0) {bpDIA = 256 + bpDIA;}
                                        int bpPULSE = thePacket[9];
                                        if (bpPULSE < 0) {bpPULSE = 256 + bpPULSE;}
                                        if (bpSYS < 1) { bpSYS = 1; }
                                        if (bpSYS > 250) { bpSYS = 250; }
                                        if (bpDIA < 1) { bpDIA = 1; }
                                        if (bpDIA > 250) { bpDIA = 250; }
                                        if (bpPULSE < 1) { bpPULSE = 1; }
                                        if (bpPULSE > 250) { bpPULSE = 250; }
                                        mCurrentBPDIAGValue.setText("Sys:" + bpSYS + " Dia:" + bpDIA + " Pulse:" + bpPULSE);
                                        // At the highest clamped pulse of 250 the period is 240
                                        // ms; a pulse of 1 gives 60000 ms.
                                        float beepCalc = (60.0f / bpPULSE) * 1000.0f;
                                        mPulseTimer = (int) beepCalc;
                                        if (mPulseTimer < 100) { mPulseTimer = 100; }
                                        mPulse = true;
                                        // Storing these after clearing trend mode makes the pulse
                                        // loop use them on its next run.
                                        basicBPSYS = bpSYS;
                                        basicBPDIA = bpDIA;
                                    }
                                    if (transType == 2) {
                                        // Type 2 carries four bytes per reading: start, end,
                                        // duration in ticks, and a use-existing flag. Systolic
                                        // uses bytes 7 to 10, diastolic 11 to 14, and pulse 15 to
                                        // 18.
                                        int startBPSYS = thePacket[7];
                                        if (startBPSYS < 0) {startBPSYS = 256 + startBPSYS;}
                                        int endBPSYS = thePacket[8];
                                        if (endBPSYS < 0) {endBPSYS = 256 + endBPSYS;}
                                        int bpSYSDuration = thePacket[9];
                                        if (bpSYSDuration < 0) {bpSYSDuration = 256 + bpSYSDuration;}
                                        int bpSYSUseExisting = thePacket[10];
                                        if (bpSYSUseExisting < 0) {bpSYSUseExisting = 256 + bpSYSUseExisting;}
                                        int startBPDIA = thePacket[11];
                                        if (startBPDIA < 0) {startBPDIA = 256 + startBPDIA;}
                                        int endBPDIA = thePacket[12];
                                        if (endBPDIA < 0) {endBPDIA = 256 + endBPDIA;}
                                        int bpDIADuration = thePacket[13];
                                        if (bpDIADuration < 0) {bpDIADuration = 256 + bpDIADuration;}
                                        int bpDIAUseExisting = thePacket[14];
                                        if (bpDIAUseExisting < 0) {bpDIAUseExisting = 256 + bpDIAUseExisting;}
                                        int startBPPULSE = thePacket[15];
                                        if (startBPPULSE < 0) {startBPPULSE = 256 + startBPPULSE;}
                                        int endBPPULSE = thePacket[16];
                                        if (endBPPULSE < 0) {endBPPULSE = 256 + endBPPULSE;}
                                        int bpPULSEDuration = thePacket[17];
                                        if (bpPULSEDuration < 0) {bpPULSEDuration = 256 + bpPULSEDuration;}
                                        int bpPULSEUseExisting = thePacket[18];
                                        if (bpPULSEUseExisting < 0) {bpPULSEUseExisting = 256 + bpPULSEUseExisting;}
                                        // Transmit BPDIAG trends
                                        trendBPSYSStart = startBPSYS;
                                        if (trendBPSYSStart < 1) { trendBPSYSStart = 1; }
                                        if (trendBPSYSStart > 250) { trendBPSYSStart = 250; }
                                        trendBPSYSEnd = endBPSYS;
                                        if (trendBPSYSEnd < 1) { trendBPSYSEnd = 1; }
                                        if (trendBPSYSEnd > 250) { trendBPSYSEnd = 250; }
                                        trendBPSYSDuration = bpSYSDuration;
                                        if (trendBPSYSDuration < 1) { trendBPSYSDuration = 1; }
                                        // A nonzero flag continues the trend from the current
                                        // value by making it the new Start. A zero flag jumps the
                                        // current value to Start.
                                        if (bpSYSUseExisting > 0) {
                                            if (trendBPSYS >= 0 && trendBPSYS <= 250) { trendBPSYSStart = trendBPSYS; }
                                        }
                                        else { if (trendBPSYS >=0 && trendBPSYS <=250) { trendBPSYS = trendBPSYSStart; } }
                                        trendBPDIAStart = startBPDIA;
                                        if (trendBPDIAStart < 1) { trendBPDIAStart = 1; }
                                        if (trendBPDIAStart > 250) { trendBPDIAStart = 250; }
                                        trendBPDIAEnd = endBPDIA;
                                        if (trendBPDIAEnd < 1) { trendBPDIAEnd = 1; }
                                        if (trendBPDIAEnd > 250) { trendBPDIAEnd = 250; }
                                        trendBPDIADuration = bpDIADuration;
                                        if (trendBPDIADuration < 1) { trendBPDIADuration = 1; }
                                        if (bpDIAUseExisting > 0) {
                                            if (trendBPDIA >= 0 && trendBPDIA <=250) { trendBPDIAStart = trendBPDIA; }
                                        }
                                        else {if (trendBPDIA >= 0 && trendBPDIA <= 250) { trendBPDIA = trendBPDIAStart; } }
                                        trendBPPULSEStart = startBPPULSE;
                                        if (trendBPPULSEStart < 1) { trendBPPULSEStart = 1; }
                                        if (trendBPPULSEStart > 250) { trendBPPULSEStart = 250; }
                                        // A pulse not yet set (below 1) starts at Start, so the
                                        // pulse value stays at least 1 before it is used as a
                                        // divisor.
                                        if (trendBPPULSE < 1) { trendBPPULSE = trendBPPULSEStart; }
                                        trendBPPULSEEnd = endBPPULSE;
                                        if (trendBPPULSEEnd < 1) { trendBPPULSEEnd = 1; }
                                        if (trendBPPULSEEnd > 250) { trendBPPULSEEnd = 250; }
                                        trendBPPULSEDuration = bpPULSEDuration;
                                        if (trendBPPULSEDuration < 1) { trendBPPULSEDuration = 1; }
                                        if (bpPULSEUseExisting > 0) {
                                            if (trendBPPULSE >= 0 && trendBPPULSE <= 250) { trendBPPULSEStart = trendBPPULSE; }
                                        }
                                        else { if (trendBPPULSE >= 0 && trendBPPULSE <= 250) { trendBPPULSE = trendBPPULSEStart; } }
                                        // When the span covers at least one unit per tick, the
                                        // increment is span / duration (integer) applied every
                                        // tick. Otherwise the step is 1 every duration / span
                                        // ticks. Example: 120 to 100 over 40 ticks gives 20 / 40 =
                                        // 0, so the step is 1 every 2 ticks; 100 to 160 over 20
                                        // gives 3 every tick.
                                        if (trendBPSYSStart > trendBPSYSEnd) {
                                            BPSYSIncrement = (trendBPSYSStart - trendBPSYSEnd) / trendBPSYSDuration;
                                            BPSYSIncrementInterval = 1;
                                            if (BPSYSIncrement < 1) {
                                                BPSYSIncrement = 1;
                                                BPSYSIncrementInterval = trendBPSYSDuration / (trendBPSYSStart - trendBPSYSEnd);
                                            }
                                        }
                                        else {
                                            BPSYSIncrement = (trendBPSYSEnd - trendBPSYSStart) / trendBPSYSDuration;
                                            BPSYSIncrementInterval = 1;
                                            if (BPSYSIncrement < 1) {
                                                BPSYSIncrement = 1;
                                                // Equal Start and End would divide by zero, so the
                                                // interval becomes 0, which steps every tick and is
                                                // clamped straight back to End.
                                                if (trendBPSYSStart == trendBPSYSEnd) {BPSYSIncrementInterval = 0;}
                                                else {BPSYSIncrementInterval = trendBPSYSDuration / (trendBPSYSEnd - trendBPSYSStart); }
                                            }
                                        }
                                        // Resetting the counter makes the first step come a full
                                        // interval after this packet.
                                        BPSYSTrendCounter = 0;
                                        if (trendBPDIAStart > trendBPDIAEnd) {
                                            BPDIAIncrement = (trendBPDIAStart - trendBPDIAEnd) / trendBPDIADuration;
                                            BPDIAIncrementInterval = 1;
                                            if (BPDIAIncrement < 1) {
                                                BPDIAIncrement = 1;
                                                BPDIAIncrementInterval = trendBPDIADuration / (trendBPDIAStart - trendBPDIAEnd);
                                            }
                                        }
                                        else {
                                            BPDIAIncrement = (trendBPDIAEnd - trendBPDIAStart) / trendBPDIADuration;
                                            BPDIAIncrementInterval = 1;
                                            if (BPDIAIncrement < 1) {
                                                BPDIAIncrement = 1;
                                                if (trendBPDIAStart == trendBPDIAEnd) { BPDIAIncrementInterval = 0; }
                                                else { BPDIAIncrementInterval = trendBPDIADuration / (trendBPDIAEnd - trendBPDIAStart); }
                                            }
                                        }
                                        BPDIATrendCounter = 0;
                                        if (trendBPPULSEStart > trendBPPULSEEnd) {
                                            BPPULSEIncrement = (trendBPPULSEStart - trendBPPULSEEnd) / trendBPPULSEDuration;
                                            BPPULSEIncrementInterval = 1;
                                            if (BPPULSEIncrement < 1) {
                                                BPPULSEIncrement = 1;
                                                BPPULSEIncrementInterval = trendBPPULSEDuration / (trendBPPULSEStart - trendBPPULSEEnd);
                                            }
                                        }
                                        else {
                                            BPPULSEIncrement = (trendBPPULSEEnd - trendBPPULSEStart) / trendBPPULSEDuration;
                                            BPPULSEIncrementInterval = 1;
                                            if (BPPULSEIncrement < 1) {
                                                BPPULSEIncrement = 1;
                                                if (trendBPPULSEStart == trendBPPULSEEnd) { BPPULSEIncrementInterval = 0; }
                                                else { BPPULSEIncrementInterval = trendBPPULSEDuration / (trendBPPULSEEnd - trendBPPULSEStart); }
                                            }
                                        }
                                        // The beat period starts from the trend's current pulse,
                                        // and the trend loop then recomputes it every tick.
                                        float beepCalc = (60.0f / trendBPPULSE) * 1000.0f;
                                        mPulseTimer = (int) beepCalc;
                                        if (mPulseTimer < 100) { mPulseTimer = 100; }
                                        mPulse = true;
                                        BPPULSETrendCounter = 0;
                                        // Set last, after every trend field is ready, so the trend
                                        // and pulse loops see a complete set.
                                        mBPTrendMode = true;
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // After a failed scan, Bluetooth is turned off. The scan loop's else branch
                    // turns it back on, which restarts scanning within about 5 s.
                    Log.e("BLE", "Discovery onScanFailed: " + errorCode);
                    if (mBluetoothAdapter.isEnabled()) { mBluetoothAdapter.disable(); }
                    super.onScanFailed(errorCode);
                }

            };

        /**
         * Extracts the bracketed comma-separated manufacturer data from a scan record's text into
         * thePacket. It returns 0 for a new packet with a valid checksum, 1 for a checksum
         * mismatch, 2 for a valid packet identical to lastValidPacket, and 3 when there is no data
         * or fewer than 23 values.
         */
        private int constructPacket(String data, byte[] thePacket, byte[] lastValidPacket) {
            String msdBytes;
            int msdStart = data.indexOf("mManufacturerSpecificData=");
            int packetStatus = 3 ; // 3 means no manufacturer specific data
            if (msdStart >= 0) {
                // 26 is the length of the marker, so the substring begins just after its "=".
                msdBytes = data.substring(msdStart + 26);
                // Keeps only the text between the first "[" and the first "]" after the marker.
                msdBytes = msdBytes.substring(msdBytes.indexOf("[") + 1, msdBytes.indexOf("]"));
                if (msdBytes.length() < 1) { msdBytes = "No MS Data"; }
                }
            else { msdBytes = "No MS Data"; }

            // Fewer than 23 comma-separated values, including the placeholder text, returns status
            // 3 without touching thePacket.
            String[] theBytes = msdBytes.split(",");
            if (theBytes.length > 22) {
                for (int i=0; i<theBytes.length; i++) {
                    // Each value is parsed as a decimal integer and then cast to a byte. A listed
                    // 200 is stored as byte -56, which the readers restore to 200 by adding 256.
                    int convertToInt = Integer.valueOf(Integer.toString(Integer.parseInt(theBytes[i].trim()), 16), 16);
                    // Values past the 23rd are parsed but not stored.
                    if (i < 23)
                        {thePacket[i] = (byte) convertToInt;
                        thePacket[i] = (byte) (thePacket[i] & 0xff);
                        }
                    }

                // The checksum sums the unsigned values of bytes 0 to 21 and expects byte 22 to
                // equal 255 minus the low 8 bits. Example: a sum of 1000 has low byte 232, so the
                // expected value is 23.
                int checksum = 0;
                byte byteToChecksum ;
                int checksumByte ;
                for (int i=0; i < 22; i++) {
                    byteToChecksum = thePacket[i];
                    if (byteToChecksum < 0) {byteToChecksum = (byte) (256 + byteToChecksum);}
                    checksumByte = (byteToChecksum & 0xff);
                    checksum = checksum + checksumByte; }
                byte transmitChecksum = thePacket[22];
                if (transmitChecksum < 0) {transmitChecksum = (byte) (256 + transmitChecksum);}
                // Both sides are compared as signed bytes, so an expected value of 200 matches a
                // stored -56.
                if (transmitChecksum != (byte) (255 - (checksum & 0xff)))
                    { packetStatus = 1; } // 1 means checksum fail
                else
                    {
                    packetStatus = 2; // 2 means checksum matches
                    // Status 0 only when the packet differs from the last valid one
                    for (int i=0; i<23; i++) { if (thePacket[i] != lastValidPacket[i]) { packetStatus = 0; } }
                    }
                }
            // Too little manufacturer specific data
            else { packetStatus = 3; }

            return packetStatus ;
            }

    /**
     * Looks up the canvas view again and invalidates it, which schedules a redraw using the
     * current needle value.
     */
    private void updateCanvas()
        {
        this.hessSphygPlot = (hess_sphyg_plot) findViewById(R.id.canvasarea);
        this.hessSphygPlot.invalidate();
        }

}
