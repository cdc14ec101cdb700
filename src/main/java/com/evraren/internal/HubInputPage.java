/*
 * One-screen Activity started for a result. It builds its layout in code from the intent extras,
 * and OK finishes it with RESULT_OK, the typed text under "input_value" and the caller's
 * "request_input_box_id" passed back unchanged. onStart and onStop open and close a statistics
 * session around the screen's visible time.
 */
package com.evraren.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evraren.api.SelvasString;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;

/**
 * The text input a web page asks for (ProfilePage.showInputUI): a title, one input box with its
 * placeholder, type and value, and OK, which returns the text with the box's id.
 */
public class HubInputPage  extends Activity implements View.OnClickListener{

	/**
	 * Read only in onClick, where its text is returned exactly as typed.
	 */
	private EditText mInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 32);

		TextView title = new TextView(this);
		title.setText(intent.getStringExtra("title_text"));
		layout.addView(title);

		mInput = new EditText(this);
		mInput.setHint(intent.getStringExtra("input_placeholder_text"));
		mInput.setInputType(inputType(intent.getStringExtra("input_type")));
		// Without an "input_value" extra the box starts empty and shows the placeholder hint.
		if (intent.getStringExtra("input_value") != null) {
			mInput.setText(intent.getStringExtra("input_value"));
		}
		layout.addView(mInput);

		Button ok = new Button(this);
		ok.setText(SelvasString.getString(SelvasString.se_str_OK));
		ok.setOnClickListener(this);
		layout.addView(ok);

		setContentView(layout);
	}

	/**
	 * Maps the extra to an EditText input type, e.g. "password" masks the text; null or any other
	 * string gives plain text.
	 */
	private static int inputType(String type) {
		if ("number".equals(type)) {
			return InputType.TYPE_CLASS_NUMBER;
		} else if ("password".equals(type)) {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		} else if ("email".equals(type)) {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		}
		return InputType.TYPE_CLASS_TEXT;
	}
	
	@Override
	protected void onStart() {
		SelvasSessionHandler.getInstance().startSession();
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Closes the session that onStart opened, so every visible period is counted once.
		SelvasSessionHandler.getInstance().stopSession(false);
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private int getResId(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	@Override
	public void onClick(View v) {
		// Only OK sets a result; leaving by Back gives the caller RESULT_CANCELED with no data.
		Intent data = new Intent();
		data.putExtra("input_value", mInput.getText().toString());
		data.putExtra("request_input_box_id", getIntent().getStringExtra("request_input_box_id"));
		setResult(RESULT_OK, data);
		finish();
	}
}
