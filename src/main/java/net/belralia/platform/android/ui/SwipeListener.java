/*
 * Classifies a fling into a direction code that getDirection returns: 1 or 2 for upward or
 * downward travel, 3 or 4 for leftward or rightward, and 0 when none qualifies. A fling counts
 * only with a velocity above 200 and travel beyond 20 percent of the view size along its axis.
 */
package net.belralia.platform.android.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class SwipeListener extends GestureDetector.SimpleOnGestureListener
{
  private int width;
  private int height;
  private float minDx;
  private float minDy;
  private int direction;

  public SwipeListener(int width, int height)
  {
    this.width  = width;
    this.height = height;
    this.minDx  = (float)width * 0.2f;
    this.minDy  = (float)height * 0.2f;
  }

  public final int getDirection()
  {
    return direction;
  }

  @Override
  public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    boolean isFling = false;

    direction = 0;

    try
    {
      float diffX = e2.getX() - e1.getX();
      float diffY = e2.getY() - e1.getY();
      float wFactor = Math.abs(diffX) / (float)width;
      float hFactor = Math.abs(diffY) / (float)height;

      // The axis is chosen by travel relative to view size. For a 1000 by 2000 view, dx 300 and dy
      // 400 give 0.3 against 0.2, so the fling is horizontal; equal ratios give no direction.
      if(wFactor > hFactor)
      {
        int swipe = (diffX > 0) ? 4 : ((diffX < 0) ? 3 : 0);

        if((Math.abs(velocityX) > 200) && (Math.abs(diffX) > minDx))
        {
          direction = swipe;
          isFling = true;
        }
      }
      else if(wFactor < hFactor)
      {
        int swipe = (diffY < 0) ? 1 : ((diffY > 0) ? 2 : 0);

        if((Math.abs(velocityY) > 200) && (Math.abs(diffY) > minDy))
        {
          direction = swipe;
          isFling = true;
        }
      }
    }
    catch(Exception ignore){}

    return isFling;
  }
}
