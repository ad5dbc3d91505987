package com.valsadex.sdc.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.valsadex.softdatacable.R;

/**
 * Bottom tab of the main screen: an icon over a label. The icon and the label are drawn in grey
 * and covered by the tab colour with the alpha set by setIconAlpha (0 = not selected, 1 =
 * selected), so two tabs cross-fade while the pager is dragged.
 */
public class ChangeColorIconWithText extends View {
	private static final String INSTANCE_STATUS = "instance_status";
	private static final String STATUS_ALPHA = "status_alpha";
	private static final int NORMAL_COLOR = 0xFF757575;

	private int color = 0xFF1E88E5;
	private Bitmap iconBitmap;
	private String text = "";
	private int textSize;

	private Bitmap colorBitmap;
	private float alpha = 0f;
	private Rect iconRect;
	private Rect textBound = new Rect();
	private Paint textPaint;

	public ChangeColorIconWithText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChangeColorIconWithText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChangeColorIconWithText);
		Drawable icon = a.getDrawable(R.styleable.ChangeColorIconWithText_ccwtIcon);
		if (icon != null) {
			iconBitmap = toBitmap(icon);
		}
		color = a.getColor(R.styleable.ChangeColorIconWithText_ccwtColor, color);
		String t = a.getString(R.styleable.ChangeColorIconWithText_ccwtText);
		if (t != null) {
			text = t;
		}
		textSize = a.getDimensionPixelSize(R.styleable.ChangeColorIconWithText_ccwtTextSize, textSize);
		a.recycle();

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setColor(NORMAL_COLOR);
		textPaint.getTextBounds(text, 0, text.length(), textBound);
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int iconWidth = Math.min(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
				getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - textBound.height());
		iconWidth = Math.max(iconWidth, 0);
		int left = getMeasuredWidth() / 2 - iconWidth / 2;
		int top = getMeasuredHeight() / 2 - (textBound.height() + iconWidth) / 2;
		iconRect = new Rect(left, top, left + iconWidth, top + iconWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (iconRect == null) {
			return;
		}
		if (iconBitmap != null) {
			canvas.drawBitmap(iconBitmap, null, iconRect, null);
		}
		int alphaValue = (int) Math.ceil(255 * alpha);
		if (iconRect.width() > 0 && iconRect.height() > 0 && iconBitmap != null) {
			setupTargetBitmap(alphaValue);
			canvas.drawBitmap(colorBitmap, 0, 0, null);
		}
		drawText(canvas, NORMAL_COLOR, 255 - alphaValue);
		drawText(canvas, color, alphaValue);
	}

	private void drawText(Canvas canvas, int textColor, int alphaValue) {
		textPaint.setColor(textColor);
		textPaint.setAlpha(alphaValue);
		int x = getMeasuredWidth() / 2 - textBound.width() / 2;
		int y = iconRect.bottom + textBound.height();
		canvas.drawText(text, x, y, textPaint);
	}

	// The icon shape filled with the tab colour at the current alpha.
	private void setupTargetBitmap(int alphaValue) {
		colorBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(colorBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setDither(true);
		paint.setAlpha(alphaValue);
		canvas.drawRect(iconRect, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		paint.setAlpha(255);
		canvas.drawBitmap(iconBitmap, null, iconRect, paint);
	}

	public void setIconAlpha(float alpha) {
		this.alpha = alpha;
		if (Looper.getMainLooper() == Looper.myLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(INSTANCE_STATUS, super.onSaveInstanceState());
		bundle.putFloat(STATUS_ALPHA, alpha);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			alpha = bundle.getFloat(STATUS_ALPHA);
			super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATUS));
			return;
		}
		super.onRestoreInstanceState(state);
	}
}
