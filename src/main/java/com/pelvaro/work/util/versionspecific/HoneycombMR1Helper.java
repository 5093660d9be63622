/*
 * Moves and fades views with the per-view property animator available from API level 12, and reads
 * the scroll axes of a motion event. Each animation helper first jumps the view to its start
 * coordinate, then queues the target values, duration and optional listener on the view's
 * animator. The animator begins on its own once the call returns, so callers do not start it. Any
 * exception is swallowed and reported only as a false result.
 */
package com.pelvaro.work.util.versionspecific;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class HoneycombMR1Helper
{
    public static boolean playViewPropertyAnimation(View v, int fromX, int toX, int fromY, int toY,
            int duration, Animator.AnimatorListener animatorListener, float toScaleX, float toScaleY, float toAlpha)
    {
        boolean rslt = false;

        try
        {
            // The view jumps to the start point first, so the animation runs from fromX/fromY
            // rather than from wherever the view currently sits.
            v.setX(fromX);
            v.setY(fromY);

            final ViewPropertyAnimator viewPropertyAnimator = v.animate();
            viewPropertyAnimator.x(toX);
            viewPropertyAnimator.y(toY);

            // Duration, scale and alpha targets all share the one animator, so position, size and
            // fade run together; for example toScaleX 1.0 with toAlpha 0.0 fades out at full size.
            viewPropertyAnimator.setDuration(duration);
            viewPropertyAnimator.scaleX(toScaleX);
            viewPropertyAnimator.scaleY(toScaleY);
            viewPropertyAnimator.alpha(toAlpha);

            // A null listener leaves the animator's listener setting untouched instead of clearing
            // it.
            if (null != animatorListener)
            {
            	viewPropertyAnimator.setListener(animatorListener);
            }

            // Reached only when every step above ran without throwing; any failure leaves the
            // result false.
            rslt = true;
        }
        catch (Exception e)
        {
            /* do nothing */
        }
        return rslt;
    }

    public static boolean playViewPropertyAnimationInXDirection( View v, int fromX,
            int toX, int duration, Animator.AnimatorListener animatorListener)
    {
        boolean rslt = false;

        try
        {
            // The start X must be set before x(toX), which reads the current X as its start point.
            v.setX(fromX);
            final ViewPropertyAnimator viewPropertyAnimator = v.animate();
            viewPropertyAnimator.x(toX);

            viewPropertyAnimator.setDuration(duration);

            if (null != animatorListener)
            {
              	viewPropertyAnimator.setListener(animatorListener);
            }

            rslt = true;
        }
        catch (Exception e)
        {
            /* do nothing */
        }
        return rslt;
    }
    public static boolean playViewPropertyAnimationInYDirection( View v, int fromY,
            int toY, int duration, Animator.AnimatorListener animatorListener)
    {
        boolean rslt = false;

        try
        {
            // Setting Y before calling y(toY) makes the animation start from fromY.
            v.setY(fromY);
            final ViewPropertyAnimator viewPropertyAnimator = v.animate();
            viewPropertyAnimator.y(toY);

            viewPropertyAnimator.setDuration(duration);

            if (null != animatorListener)
            {
              	viewPropertyAnimator.setListener(animatorListener);
            }

            rslt = true;
        }
        catch (Exception e)
        {
            /* do nothing */
        }
        return rslt;
    }

    @SuppressWarnings("deprecation")
    public static float getAxisHScrollValue(MotionEvent event)
    {
        // Reads the horizontal scroll axis, which a mouse wheel or trackpad reports; an event
        // without that axis yields 0.
        return event.getAxisValue(MotionEvent.AXIS_HSCROLL);
    }

    @SuppressWarnings("deprecation")
    public static float getAxisVScrollValue(MotionEvent event)
    {
        return event.getAxisValue(MotionEvent.AXIS_VSCROLL);
    }
}
