/*
 * Edits three settings kept as one tag-delimited string in the app-private file
 * hessbpsettings.txt: a 4-hex-digit device address, a diagnostics yes/no and an orientation-flip
 * yes/no. onCreate fills the widgets from the file, using defaults for any missing tag. The update
 * handler validates the inputs and rewrites the whole file. Yes/no values are always stored as the
 * English strings, whatever the spinners show, and position 0 of yesno_array must be Yes for the
 * selections made here to match.
 */
package com.example.android.hess_sphyg_unit_v1r1mx;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class hess_unit_settings_activity extends ActionBarActivity {

	private Spinner mDisplayDIAG;
	private Spinner mFlipOrientation;
	private Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String filename = "hessbpsettings.txt";
		
		setContentView(R.layout.hess_unit_settings_page);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ArrayAdapter<CharSequence>yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item); 
		yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		
		mDisplayDIAG = (Spinner)findViewById(R.id.displaydiag);
		mDisplayDIAG.setAdapter(yesnoAdapter);
		mFlipOrientation = (Spinner)findViewById(R.id.fliporientation);
		// Both spinners share a single adapter, so they offer the same choices.
		mFlipOrientation.setAdapter(yesnoAdapter);
		
        DataInputStream dis;
        
		try{
			dis = new DataInputStream(openFileInput(filename));
			String settingsdata;
			// readUTF expects the two-byte length prefix that writeUTF writes. The finally block
			// closes the stream even when the read fails.
			try { settingsdata = dis.readUTF(); } finally { dis.close(); }
			
			String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
			if (deviceaddr == null)
			{
				deviceaddr="0000";
			}
			
			String displaydiag = getXMLTagContents(settingsdata,"<displaydiag>","</displaydiag>");
			if (displaydiag == null)
			{
				displaydiag = getResources().getString(R.string.English_YesNoArray_No); //Default setting displaydiag no
			}

			String fliporientation = getXMLTagContents(settingsdata,"<fliporientation>","</fliporientation>");
			if (fliporientation == null)
			{
				fliporientation = getResources().getString(R.string.English_YesNoArray_No); //Default setting fliporientation no
			}
			
			EditText editDeviceAddr = (EditText)findViewById(R.id.deviceaddr);
			editDeviceAddr.setText(deviceaddr);
			
			// Stored values are compared against the English yes/no strings
			if (displaydiag.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
			{
				mDisplayDIAG.setSelection(0);
			}
			else
			{
				mDisplayDIAG.setSelection(1);
			}
			
			if (fliporientation.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
			{
				mFlipOrientation.setSelection(0);
			}
			else
			{
				mFlipOrientation.setSelection(1);
			}
			
		} catch (FileNotFoundException e1) {
			// If the file does not exist yet, every assignment in the try block is skipped, and
			// the widgets keep their layout and adapter defaults.
			Toast.makeText(this,getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this,getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
@Override
public boolean onSupportNavigateUp() {
	finish();
	return true;
}

/**
 * IOExceptions from the write are caught and reported here, so the throws clause never fires for
 * them.
 */
public void hesssettingsupdate() throws IOException {
	String updatedDeviceAddr;
	String updatedDisplayDIAG;
	String updatedFlipOrientation;
	String filename = "hessbpsettings.txt";
	DataOutputStream dos;
	
	EditText editDeviceAddr = (EditText)findViewById(R.id.deviceaddr);
	updatedDeviceAddr = editDeviceAddr.getText().toString();
	// The gauge screen reads the address as hex, so only exactly 4 hex digits are kept; anything
	// else becomes "0000".
	if (!updatedDeviceAddr.matches("[0-9A-Fa-f]{4}"))
	{
		updatedDeviceAddr = "0000";
	}
	// Shows the user the value that was actually saved; for example, "12G4" is replaced by "0000".
	editDeviceAddr.setText(updatedDeviceAddr); //Replace entry after validation
	
	updatedDisplayDIAG = getResources().getString(R.string.English_YesNoArray_No);
	// Compares the shown label with the localized Yes; any other selection is saved as English No.
	if (mDisplayDIAG.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
	{
		updatedDisplayDIAG = getResources().getString(R.string.English_YesNoArray_Yes);
	}
	
	updatedFlipOrientation = getResources().getString(R.string.English_YesNoArray_No);
	if (mFlipOrientation.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
	{
		updatedFlipOrientation = getResources().getString(R.string.English_YesNoArray_Yes);
	}
	
	// The tags are joined with no separators; for example, address 1A2B begins the string as
	// "<deviceaddr>1A2B</deviceaddr>", followed by the two yes/no tags in the form
	// getXMLTagContents parses.
	String tofile = "<deviceaddr>";
	tofile = tofile + updatedDeviceAddr;
	tofile = tofile + "</deviceaddr>";
	
	tofile = tofile + "<displaydiag>";
	tofile = tofile + updatedDisplayDIAG;
	tofile = tofile + "</displaydiag>";
	
	tofile = tofile + "<fliporientation>";
	tofile = tofile + updatedFlipOrientation;
	tofile = tofile + "</fliporientation>";
	
	try{
			// MODE_PRIVATE replaces the earlier contents rather than appending to them.
			dos = new DataOutputStream(openFileOutput(filename,MODE_PRIVATE));
			dos.writeUTF(tofile);
			dos.close();
			Toast.makeText(this,getResources().getString(R.string.System_SettingsUpdated),Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e1) {
			Toast.makeText(this,getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this,getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
}
/**
 * Has the public void(View) signature that a layout onClick attribute requires.
 */
public void onSettingsUpdateClick(View v)
{
	try {
		hesssettingsupdate();
	} catch (IOException e) {
		e.printStackTrace();
	}
}
/**
 * Returns null if either tag is absent. Only the first occurrence of each tag is used, so the end
 * tag must come after the start tag or substring throws. For example, "<a>12</a>" with "<a>" and
 * "</a>" gives start 0 and end 5, so the result is substring(3,5) = "12".
 */
public String getXMLTagContents(String data,String startTag,String endTag)
{
	int taStart = -1;
	int taEnd = -1;
	
	String tagContents = null;
	taStart = data.indexOf(startTag);
	taEnd = data.indexOf(endTag);
	if (taStart >= 0&& taEnd >= 0)
	{
		// Text between the start and end tags; skip past the start tag itself
		tagContents = data.substring(taStart+startTag.length(),taEnd);
	}
	return tagContents;
}
}
