/*
 * Shows a portrait, title-less error screen whose text is the ERROR_MESSAGE extra or, when that is
 * absent, a platform text chosen by the ERROR_CODE extra, followed by text 104. The first
 * touch-down builds a report URL from the configured report address with the error code, device
 * id, client host and default locale, asks the platform to open it, and closes the screen. The
 * reported flag, cleared in onStart, stops one screen from opening the report more than once.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.Locale;

import net.belralia.client.ClientSession;
import net.belralia.client.Platform;
import net.belralia.client.ClientStateMachine;
import net.belralia.platform.android.waptrick.R;

public class ErrorActivity extends Activity {
	private Platform client; 
	private String deviceId;
	private String reportUrl;
	private int errorCode;
	private boolean reported;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		reportUrl = ((biNuApp) getApplication()).getConfig().reportUrl;
        
        ClientStateMachine machine = ClientStateMachine.getInstance();
        deviceId = String.valueOf(ClientSession.getInstance().getDeviceId());
        client = machine.getRuntime();
        
        // Codes other than 600 to 603, including the default 0, keep index 0. For example, code
        // 602 selects text 102.
        int errorMessageIndex = 0;
        Intent i = getIntent();
        errorCode = i.getIntExtra("ERROR_CODE", 0);
        String error = i.getStringExtra("ERROR_MESSAGE");
        if (error == null) {
	       	switch (errorCode) {
			case 600:
				errorMessageIndex = 100;
				break;
			case 601:
				errorMessageIndex = 101;
				break;
			case 602:
				errorMessageIndex = 102;
				break;
			case 603:
				errorMessageIndex = 103;
				break;
		}
	       	error = client.getText(errorMessageIndex);
        }
        
        String pressAnywhere = client.getText(104);
        
	    setContentView(R.layout.error_activity);
	    
	    TextView txt = (TextView) findViewById(R.id.txtAppErrorMessage);
	    txt.setText(error + " " + pressAnywhere);
    }
    
    @Override
    public void onStart()
    {
		super.onStart();
		reported = false;
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
    	if (e.getAction() == MotionEvent.ACTION_DOWN && !reported) {
    		StringBuilder sb = new StringBuilder(reportUrl);
    		sb.append("?cd=").append(errorCode);
    		sb.append("&did=").append(deviceId);
    		sb.append("&cv=").append(client.getHost());
    		// Locale.toString gives a form such as en_US.
    		sb.append("&lc=").append(Locale.getDefault());
    		client.openUrl(sb.toString());
    		reported = true;
    		finish();
    	}
    	
    	// Every touch event is consumed, including those after the report.
    	return true;
    }
}
