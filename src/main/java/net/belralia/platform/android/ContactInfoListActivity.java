/*
 * Shows a contact's name above a list of that contact's items, all passed in the starting intent,
 * and returns the tapped item's text to the caller. The list rows come from a ContactIconAdapter
 * given this activity, which can reach the package-private items, itemTypes and selectionType
 * fields.
 */
package net.belralia.platform.android;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import net.belralia.platform.android.waptrick.R;

public class ContactInfoListActivity extends ListActivity {
    
    private String contactName;
    
    private int itemCount;
    
    int selectionType;
    
    String[] items;
    
    int[] itemTypes;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        final Intent intent = getIntent();
        
        contactName = intent.getStringExtra("net.belralia.android.contactName");
        
        selectionType = intent.getIntExtra("net.belralia.android.selectionType", 0);
        
        // Items arrive as numbered extras: with numItems 2 they are itemValue0 and itemValue1,
        // with types itemType0 and itemType1. A missing value reads as null and a missing type as
        // 0.
        itemCount = intent.getIntExtra("net.belralia.android.numItems", 0);
        
        items = new String[itemCount];
        itemTypes = new int[itemCount];
        
        for (int n = 0; n < itemCount; n++) {
            
            items[n] = intent.getStringExtra("net.belralia.android.itemValue"
                    + n);
            
            itemTypes[n] = intent.getIntExtra("net.belralia.android.itemType"
                    + n, 0);
        }
        
        setContentView(R.layout.contactitemslist);
        
        ((TextView) findViewById(R.id.contactname)).setText(contactName);
        
        setListAdapter(new ContactIconAdapter(this, this));
    }
    
    @Override
    public void onListItemClick(final ListView l, final View v,
            final int position, final long id) {
        
        final Intent intent = new Intent();
        
        // The chosen text goes back under the selectedItem key with RESULT_OK.
        intent.putExtra("net.belralia.android.selectedItem", items[position]);
        
        setResult(RESULT_OK, intent);
        
        finish();
    }
}
