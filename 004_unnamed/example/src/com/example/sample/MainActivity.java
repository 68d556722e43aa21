package com.example.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/** The activity: a button whose click loads a page in the background. */
public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button button = new Button(this);
		button.setText("Load");
		button.setOnClickListener(this);
		setContentView(button);
	}

	@Override
	public void onClick(View view) {
		new Thread(new Loader("https://example.com/")).start();
	}
}
