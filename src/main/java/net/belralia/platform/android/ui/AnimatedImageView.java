/*
 * A view that draws the current frame of a sprite animation and is redrawn by a FrameLoop it
 * starts when constructed. The loop calls refresh, which posts an invalidate so that onDraw runs.
 * setAnimation sizes the view to one frame, shows it and hands the animation to the loop. hide
 * removes the view from layout and pauses the loop.
 */
package net.belralia.platform.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import net.belralia.client.FrameLoop;
import net.belralia.client.Refreshable;
import net.belralia.client.SpriteAnimation;

/**
 * Refresh client which will display animations
 */
public class AnimatedImageView extends View implements Refreshable {

    /**
     * Created and started in the three-argument constructor, which the other two constructors
     * delegate to.
     */
    private FrameLoop animator;
    private SpriteAnimation animation;

    public AnimatedImageView(Context context) {
        this(context, null, 0);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        animator = new FrameLoop(this);
        animator.start();
    }

    @Override
    public final void refresh() {
        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    public final void setAnimation(SpriteAnimation anAnimation) {
        animation = anAnimation;
        // The cast needs a RelativeLayout parent with its layout params already set, so this must
        // run after the view is attached.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        layoutParams.width = animation.getFrameWidth();
        layoutParams.height = animation.getFrameHeight();
        if (this.getVisibility() != VISIBLE) {
            this.setVisibility(VISIBLE);
        }
        this.requestLayout();
        this.invalidate();
        animator.submitFrame(anAnimation);
    }

    public final void hide() {
        this.setVisibility(GONE);
        animator.pause();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animation != null) {
            animation.draw(canvas);
        }
    }
}
