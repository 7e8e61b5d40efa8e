/*
 * Shows the route handed over in the intent as text: the start address and coordinates, an arrow,
 * then the end address and coordinates.
 */
package com.velnorel.privatization.activity.crm.map;

import android.os.Bundle;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;

/**
 * 到这里去：显示起点与终点（导航由地图应用完成）
 */
public class GoHereActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView routeView = new TextView(this);
		setContentView(routeView);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The start keys are all lower case while the end keys are camel case; a missing
			// address shows as empty and a missing coordinate as 0.0.
			routeView.setText(extras.getString("startAddress", "") + " (" + extras.getDouble("startlatitude") + ", "
					+ extras.getDouble("startlongitude") + ")\n→ " + extras.getString("endAddress", "") + " ("
					+ extras.getDouble("endLatitude") + ", " + extras.getDouble("endLongitude") + ")");
		}
	}
}
