/*
 * Stores the install referrer that arrives in a broadcast and returns it through getReferrer.
 * onReceive logs the intent and each extra. For the install-referrer action it URL-decodes the
 * "referrer" extra as UTF-8 and commits it under the key "referrer" in the private preference file
 * of the same name, replacing any earlier value. getReferrer reads that same file and key, and
 * returns null until a value has been stored.
 */
package net.belralia.platform.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;

public class ReferrerReceiver extends BroadcastReceiver {
	private static String tag = ReferrerReceiver.class.getName();
	private static String referrerKey = "referrer";
	private static String installReferrerAction = "com.android.vending.INSTALL_REFERRER";
	
	public static String getReferrer(Context context) {
		SharedPreferences prefs =context.getSharedPreferences(referrerKey, Context.MODE_PRIVATE);
		return prefs.getString(referrerKey, null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent != null) {
				String action = intent.getAction();
				Log.i(tag, "onReceived called with intent " + intent + " action = " + action);
		 	    Bundle extras = intent.getExtras();
		 	    Set<String> keys = extras.keySet();
		 	    Log.i(tag, "Intent bundle:");
		 	    Iterator<String> iterator = keys.iterator();
		 	    while (iterator.hasNext()) {
		 	    	String key = iterator.next();  
		 	    	Log.i(tag, "key : " + key + " value = " + extras.get(key));
		 	    }
				if (action.equals(installReferrerAction)) {
					String rawReferrer = intent.getStringExtra(referrerKey);
					Log.i(tag, "rawReferrer = " + rawReferrer);
					if (rawReferrer != null) {
						// For example, utm_source%3Dx decodes to utm_source=x.
						String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
						Log.i(tag, "referrer = " + referrer );
						SharedPreferences prefs = context.getSharedPreferences(referrerKey, Context.MODE_PRIVATE);
						// commit writes synchronously, so the value is saved before onReceive
						// returns.
						prefs.edit().putString(referrerKey, referrer).commit();
					}
				} else {
					Log.i(tag, "Action was not referrer");
				}
			} else {
				Log.i(tag, "onReceived called with null intent");
			}
		} catch (Exception e) {
		}
		
	}
	
}
