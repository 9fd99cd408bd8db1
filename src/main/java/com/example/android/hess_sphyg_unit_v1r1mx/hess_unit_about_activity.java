package com.example.android.hess_sphyg_unit_v1r1mx;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

/**
 * Shows what the app is, with the toolbar's up arrow back to the gauge screen.
 */
public class hess_unit_about_activity extends ActionBarActivity {

	private Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hess_unit_about_page);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
@Override
public boolean onSupportNavigateUp() {
	finish();
	return true;
}
}
