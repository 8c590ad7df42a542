/*
 * Builds each row of a contact list: the label comes from the list activity's items array, and the
 * icon comes from its itemTypes array at the same index. When the activity's selectionType is
 * 1003, the type is matched against phone kinds; otherwise it is matched against email kinds. Any
 * unmatched kind gets the matching "other" icon. Rows handed back for reuse are refilled rather
 * than inflated again.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.belralia.platform.android.waptrick.R;

final class ContactIconAdapter extends ArrayAdapter
{
		private Activity hostActivity;
		private ContactInfoListActivity listActivity;
		
		public ContactIconAdapter(ContactInfoListActivity listActivity,
									Activity hostActivity)
		{
			// The adapter's data is the activity's items array itself, and getView indexes
			// itemTypes with the same position, so the two arrays must stay equal in length.
			super(hostActivity,R.layout.contactitem,listActivity.items);
			this.listActivity = listActivity;
			this.hostActivity = hostActivity;
		}
		
    	@Override
    	public final View getView(int index,View convertView,ViewGroup parent)
    	{
    		View view = convertView;
    		// A recycled row is reused as is, and every field it shows is overwritten below, so
    		// nothing from its earlier position stays visible.
    		if(view == null)
    		{
    			LayoutInflater li = hostActivity.getLayoutInflater();
    			view = li.inflate(R.layout.contactitem,null);
    		}
    		ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);
            // Any selectionType other than 1003 takes the email branch below.
            if(listActivity.selectionType == 1003)
    		{
    			//Display an icon based on the type of phone number we are displaying
                int type = listActivity.itemTypes[index];
                Bitmap icon = null;
            	Resources res = listActivity.getResources();
                // For example, a type of Phone.TYPE_MOBILE loads the mobile icon, while
                // Phone.TYPE_MAIN matches no case and falls to the "other" icon.
                switch(type)
                {
                	case Phone.TYPE_HOME:
                	{
                		icon = IconLoader.loadPhoneHomeIcon(res);         		
                		break;
                	}
                	case Phone.TYPE_MOBILE:
                	{
                		icon = IconLoader.loadPhoneMobileIcon(res);
                		break;
                	}
                	case Phone.TYPE_WORK:
                	{
                		icon = IconLoader.loadPhoneWorkIcon(res);
                		break;
                	}
                	// Work and home fax numbers both get the fax icon.
                	case Phone.TYPE_FAX_WORK:
                	{
                		icon = IconLoader.loadPhoneFaxIcon(res);
                		break;
                	}
                	case Phone.TYPE_FAX_HOME:
                	{
                		icon = IconLoader.loadPhoneFaxIcon(res);
                		break;
                	}
                	case Phone.TYPE_PAGER:
                	{
                		icon = IconLoader.loadPhonePagerIcon(res);
                		break;
                	}
                	default:
                	{
                		icon = IconLoader.loadPhoneOtherIcon(res);
                		break;
                	}
                }
                imgIcon.setImageBitmap(icon);
    		}
    		else
    		{
            	int type = listActivity.itemTypes[index];
            	Bitmap icon = null;
            	Resources res = listActivity.getResources();
            	// Email kinds are matched against Email constants; Email.TYPE_MOBILE, for one,
            	// matches no case and gets the "other" email icon.
            	switch(type)
                {
                	case Email.TYPE_HOME:
                	{
                		icon = IconLoader.loadEmailHomeIcon(res);         		
                		break;
                	}
                	case Email.TYPE_WORK:
                	{
                		icon = IconLoader.loadEmailWorkIcon(res);
                		break;
                	}
                	default:
                	{
                		icon = IconLoader.loadEmailOtherIcon(res);
                		break;
                	}
                }
                imgIcon.setImageBitmap(icon);
    		}
    		TextView txtLabel = (TextView) view.findViewById(R.id.label);
    		txtLabel.setText(listActivity.items[index]);
    		return view;
    	}
}
