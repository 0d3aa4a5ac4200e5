/*
 * Launcher activity that only starts TaskIntentService when it is created and sets no layout of
 * its own.
 */
package com.example.isa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class News extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the app's start: begins the periodic news check
		startService(new Intent(this, TaskIntentService.class));
	}
}
