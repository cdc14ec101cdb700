package com.evraren.internal;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;

public class HubInputPage  extends Activity implements View.OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		SelvasSessionHandler.getInstance().startSession();
		super.onStart();
	}

	@Override
	protected void onStop() {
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
	}
}
