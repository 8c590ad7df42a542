/*
 * Shows a list of Bitmaps, one per row, each inside the menuItemImage view of the
 * popup_menu_list_item layout. getView inflates a new row only when the list has no row to
 * recycle, and otherwise rebinds the recycled row to the bitmap at that position.
 */
package net.belralia.platform.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import net.belralia.platform.android.waptrick.R;

final class MenuItemAdapter extends ArrayAdapter {

	public MenuItemAdapter(Context context, List viewports) {
		super(context, R.layout.popup_menu_list_item, viewports);
	}

	@Override
	public final View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			LayoutInflater inflater =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.popup_menu_list_item, null);
		}
		Bitmap item = (Bitmap) getItem(position);
		ImageView image = (ImageView) row.findViewById(R.id.menuItemImage);
		image.setImageBitmap(item);
		return row;
	}
}
