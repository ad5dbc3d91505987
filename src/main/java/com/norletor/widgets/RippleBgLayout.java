/*
 * Draws circles that grow outward from the centre of the layout and fade. init reads colour, size,
 * timing, count, scale and fill style from XML attributes. It adds rippleCount hidden circle views
 * centred in the layout and gives each circle three endlessly repeating animators, all in one set.
 * The animators' start delays spread the circles evenly across one cycle. startRipple shows the
 * circles and starts the set, and stopRipple ends it. The running flag keeps either call from
 * acting twice in a row.
 */
package com.norletor.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.valsadex.softdatacable.R;

import java.util.ArrayList;

public class RippleBgLayout extends RelativeLayout {
	private int rippleColor;
	private float strokeWidth;
	private float radius;

	private Paint paint;
	private int duration;
	private int rippleCount;
	private int delayStep;
	private float maxScale;
	private RelativeLayout.LayoutParams layoutParams;
	private AnimatorSet animatorSet;
	private ArrayList<Animator> animators;
	private ArrayList<RippleCircleView> rippleViews = new ArrayList<RippleCircleView>();
	private int style;
	/**
	 * True from startRipple until stopRipple.
	 */
	private boolean running = false;

	public RippleBgLayout(Context context) {
		super(context);
	}

	public RippleBgLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	public RippleBgLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// In the layout editor preview, init returns at once and no circles are built.
		if (isInEditMode())
			return;

		if (attrs == null) {
			throw new IllegalArgumentException(
					"Attributes should be provided to this view,");
		}

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleBgLayout);
		rippleColor = a.getColor(R.styleable.RippleBgLayout_rbl_color, getResources().getColor(R.color.rippelColor));
		strokeWidth = a.getDimension(R.styleable.RippleBgLayout_rbl_strokeWidth, getResources().getDimension(R.dimen.rippleStrokeWidth));
		radius = a.getDimension(R.styleable.RippleBgLayout_rbl_radius, getResources().getDimension(R.dimen.rippleRadius));
		duration = a.getInt(R.styleable.RippleBgLayout_rbl_duration, 1500);
		rippleCount = a.getInt(R.styleable.RippleBgLayout_rbl_rippleCount, 2);
		maxScale = a.getFloat(R.styleable.RippleBgLayout_rbl_scale, 6.0f);
		style = a.getInt(R.styleable.RippleBgLayout_rbl_type, 0);
		a.recycle();

		// The start offset between circles. The defaults of 1500 ms and 2 circles give 750 ms, so
		// the second circle starts half a cycle after the first.
		delayStep = duration / rippleCount;

		paint = new Paint();
		paint.setAntiAlias(true);

		// Type 0, the default, fills solid circles and sets the stroke to zero, so both the view
		// size and the drawn radius come from radius alone. Any other type draws an outline.
		if (style == 0) {
			strokeWidth = 0;
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}
		paint.setColor(rippleColor);

		// A square large enough for the radius plus the stroke on each side, centred in the
		// parent.
		layoutParams = new LayoutParams((int)(2 * (radius + strokeWidth)),
		        (int)(2 * (radius + strokeWidth)));
		layoutParams.addRule(CENTER_IN_PARENT, TRUE);

		animatorSet = new AnimatorSet();
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animators = new ArrayList<Animator>();

		for (int i = 0; i < rippleCount; i++) {
			RippleCircleView rippleView = new RippleCircleView(getContext());
			this.addView(rippleView, layoutParams);
			this.rippleViews.add(rippleView);

			// Over one duration, each circle scales from 1 to maxScale (6 by default) while its
			// alpha falls from 1 to 0. Then the cycle restarts.
			ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView,
			        "ScaleX", 1.0f, maxScale);
			scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
			scaleXAnimator.setStartDelay(i * delayStep);
			scaleXAnimator.setDuration(duration);
			animators.add(scaleXAnimator);
			ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView,
			        "ScaleY", 1.0f, maxScale);
			scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
			scaleYAnimator.setStartDelay(i * delayStep);
			scaleYAnimator.setDuration(duration);
			animators.add(scaleYAnimator);
			ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView,
			        "Alpha", 1.0f, 0);
			alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
			alphaAnimator.setStartDelay(i * delayStep);
			alphaAnimator.setDuration(duration);
			animators.add(alphaAnimator);
		}

		// The circles are still staggered when played together, because each animator keeps its
		// own start delay.
		animatorSet.playTogether(animators);
	}

	public void startRipple() {
		if (!isRunning()) {
			for (RippleCircleView rippleView: rippleViews) {
				rippleView.setVisibility(VISIBLE);
			}
			animatorSet.start();
			running = true;
		}
	}

	public void stopRipple() {
		if (isRunning()) {
			animatorSet.end();
			running = false;
		}
	}

	public boolean isRunning() {
		return running;
	}

	private class RippleCircleView extends View {
		public RippleCircleView(Context context) {
			super(context);

			// Hidden until startRipple, so no circle shows before the animation begins.
			this.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// With a radius of 50 px and a stroke of 4 px, the view is 108 px wide. This gives 54,
			// so the circle is drawn with radius 50 about the view's centre.
			int radius = Math.min(getWidth(), getHeight()) / 2;
			canvas.drawCircle(radius, radius, radius - strokeWidth, paint);
		}
	}
}
