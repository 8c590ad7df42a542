/*
 * Inflates the splash_view layout into itself when constructed. Every constructor delegates to the
 * three-argument one, so a view created in code and one created from XML get the same content.
 */
package net.belralia.platform.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import net.belralia.platform.android.waptrick.R;

public class SplashView extends RelativeLayout {

	public SplashView(Context context) {
		this(context, null, 0);
	}

	public SplashView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SplashView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.splash_view, this, true);
	}
}
