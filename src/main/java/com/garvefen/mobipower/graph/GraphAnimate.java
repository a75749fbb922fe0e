/*
 * Contract for a graph that animates toward target values: set the interpolator, duration and
 * listener, then start, cancel or query the animation. BarGraph implements it with a
 * ValueAnimator.
 */
package com.garvefen.mobipower.graph;

import android.animation.Animator;
import android.view.animation.Interpolator;

public interface GraphAnimate {

    public Interpolator getInterpolator();

    public void setInterpolator(Interpolator i);

    public boolean isAnimating();

    public boolean cancelAnimating();

    public void animateToTargetValues();

    public void setAnimationListener(Animator.AnimatorListener listener);

    public int getDuration();

    public void setDuration(int duration);


}
