/*
 * A header strip that adds swipe handling to SegmentView. initialize sets up the inherited segment
 * drawing and a GestureDetector backed by a SwipeListener sized to the screen. onTouchEvent maps
 * the listener's directions 1 to 4 to codes 17, 16, 15 and 14, which go to the controller as
 * change type 13. A touch the detector does not claim, or one with any other direction, falls
 * through to SegmentView.
 */
package net.belralia.platform.android.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import net.belralia.client.DisplayHandler;
import net.belralia.client.Placeholder;

public class HeaderView extends SegmentView {

    private static final String TAG = HeaderView.class.getName();

    private GestureDetector gestureDetector;
    private SwipeListener gestureListener;

    public HeaderView(Context context) {
        this(context, null, 0);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void initialize(DisplayHandler client, Paint paint, int screenWidth, int screenHeight,
                                 Placeholder settings) {
        super.setup(client, paint);
        gestureListener = new SwipeListener(screenWidth, screenHeight);
        // initialize must run before the first touch, since gestureDetector stays null until then;
        // ApplicationContentView calls it in its constructor.
        gestureDetector = new GestureDetector(gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            // 99 marks a direction with no mapping, which sends the touch on to the superclass.
            int dir = 99;
            switch (gestureListener.getDirection()) {
                case 1:
                    dir = 17;
                    break;
                case 2:
                    dir = 16;
                    break;
                case 3:
                    dir = 15;
                    break;
                case 4:
                    dir = 14;
                    break;
            }
            if (dir == 99) {
                return super.onTouchEvent(event);
            } else {
                controller.onChanged(13, Integer.valueOf(dir));
                return true;
            }
        } else {
            return super.onTouchEvent(event);
        }
    }
}
