/*
 * Stand-in for the game's own activity, the program this launcher is put in front of; assets/MAIN
 * names it, and Injection starts it once the game's data is unpacked.
 */
package com.sysario.cn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Game stand-in: the game starts here");
		setContentView(text);
	}
}
