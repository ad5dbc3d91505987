/*
 * Scatters up to 10 devices as RadarView children across the layout, so they look randomly placed
 * without stacking on each other. onGlobalLayout records the current size, and addHost and
 * removeHost edit the host list. layoutHosts (or refreshLayout) rebuilds every child from that
 * list. It adds nothing while the size is unknown, so it must run after a layout pass. Each host
 * is given its own column and row slot and is measured. It then goes into the half above or below
 * the centre line, and placeViews pulls each half toward the centre.
 */
package com.norletor.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.norletor.apdatacable.DeviceInfo;

import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

public class RadarHostLayout extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Hosts in the order they were added, capped at 10 by addHost.
	 */
	private Vector<DeviceInfo> hosts;
	private int width, height;
	private Random random;
	private OnHostClickListener clickListener;
	/**
	 * Passed to every RadarView: a value of 1 selects mode 1, and any other value selects mode 2.
	 */
	private int mode = 2;

	public RadarHostLayout(Context context) {
		super(context);
		init(null, context);
	}

	public RadarHostLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, context);
	}

	public RadarHostLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RadarHostLayout(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs, context);
	}

	private void init(AttributeSet attrs, Context context) {
		random = new Random();
		hosts = new Vector<DeviceInfo>(10);
		// The listener only records width and height for later use by layoutHosts.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * Exchange sort of the first size entries by tag[3], so the view nearest the centre line comes
	 * first. placeViews sorts only a prefix again after it moves a view.
	 */
	private void sortByDistance(LinkedList<RadarView> views, int size) {
		RadarView tempView;
		int[] preTag, nextTag;
		for (int i=0; i<size; i++) {
			for (int j=i+1; j<size; j++) {
				nextTag = (int[])views.get(j).getTag();
				preTag = (int[])views.get(i).getTag();
				if (nextTag[3] < preTag[3]) {
					tempView = views.get(i);
					views.set(i, views.get(j));
					views.set(j, tempView);
				}
			}
		}
	}

	/**
	 * Views are handled nearest first. For each one, yabs is the gap it may close: either its
	 * distance to the centre line, or its gap to the nearest earlier view on the same side whose
	 * horizontal span overlaps. If that gap exceeds dis (one row height), the top moves toward the
	 * centre. The move is a random amount from half the excess (rounded down) up to one less than
	 * the excess. The view is then added with its margins.
	 */
	private void placeViews(LinkedList<RadarView> views, int charX, int charY, int dis) {
		int size = views.size();
		RadarView tempView = null, cmpView = null;

		sortByDistance(views, size);
		for (int i=0; i<size; i++) {
			tempView = views.get(i);
			int[] tempViewTag = (int[])tempView.getTag();
			int ydist = tempViewTag[1] - charY;
			int yabs = Math.abs(ydist);
			for (int j=i-1; j>=0; j--) {
				cmpView = views.get(j);
				int[] cmpViewTag = (int[])cmpView.getTag();
				int cmpViewLeft = cmpViewTag[0];
				int cmpViewTop = cmpViewTag[1];
				int cmpViewRight = cmpViewLeft + cmpViewTag[2];
				// Searching back from i-1 finds the closest already-placed view on the same side
				// of the centre that shares any column with this one. The break stops at the first
				// such view.
				if (((cmpViewTop - charY) * ydist) > 0 && overlaps(cmpViewLeft,
							cmpViewRight, tempViewTag[0], tempViewTag[0] + tempViewTag[2])) {
					int tyabs = Math.abs(tempViewTag[1] - cmpViewTop);
					// Within one row height of that view, yabs becomes 0, so this view keeps its
					// position.
					if (tyabs <= dis) {
						yabs = yabs > 0 ? 0 : yabs;
					} else {
						yabs = tyabs;
					}
					break;
				}
			}

			// Example: a height of 1100 with 10 hosts gives dis 100 and charY 550. A free view at
			// top 25 has yabs 525 and an excess of 425, so it moves down by 212 to 424 and ends
			// with a top between 237 and 449. A view exactly on the centre line has ydist 0, never
			// finds a blocker and keeps yabs 0, so the sign division is not reached.
			if (yabs > dis) {
				int half = yabs - dis;
				int offset = Math.max(random.nextInt(half),
								half >> 1) * ydist / Math.abs(ydist);
				tempViewTag[1] = tempViewTag[1] - offset;
				tempViewTag[3] = Math.abs(tempViewTag[1] - charY);
				// Moving a view changes its tag[3]. The placed prefix is sorted again so later
				// searches for a blocker still go in order of distance.
				sortByDistance(views, i + 1);
			}

			FrameLayout.LayoutParams tempViewLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			);
			tempViewLayoutParams.gravity = (Gravity.LEFT | Gravity.TOP);
			tempViewLayoutParams.leftMargin = tempViewTag[0];
			tempViewLayoutParams.topMargin = tempViewTag[1];
			addView(tempView, tempViewLayoutParams);
		}
	}

	/**
	 * The intervals are closed, so spans that only touch at one end count as overlapping.
	 */
	private boolean overlaps(int s0, int e0, int s1, int e1) {
		if ( (s1 >= s0 && s1 <= e0) || (e1 >= s0 && e1 <= e0)
				|| (s0 >= s1 && s0 <= e1) || (e0 >= s1 && e0 <= e1)) {
			return true;
		}
		return false;
	}

	// position: left, top, measured width, vertical distance from the centre
	private int[] pickPosition(Random random, LinkedList<Integer> x, LinkedList<Integer> y, int dis) {
		int[] position = new int[4];

		// The chosen slots are removed from the lists, so no two hosts share a column or a row.
		// Columns and rows are drawn independently of each other.
		int xi = random.nextInt(x.size());
		position[0] = x.remove(xi);
		int yi = random.nextInt(y.size());
		position[1] = y.remove(yi);
		return position;
	}

	public void layoutHosts() {
		// Every call starts from an empty layout and picks new random positions.
		removeAllViews();
		if (width <= 0 || height <= 0) return;
		if (hosts == null || hosts.size() <= 0) return;

		int charX = width >> 1;
		int charY = height >> 1;
		int size = hosts.size();
		// Width and height are each split into size+1 slots. For example, 1100 px wide with 10
		// hosts gives columns at 0, 100, ... 900. Rows start a quarter of a slot down.
		int v = width / (size + 1);
		int h = height / (size + 1);
		LinkedList<Integer> x = new LinkedList<Integer>();
		LinkedList<Integer> y = new LinkedList<Integer>();
		for (int i=0; i<size; i++) {
			x.add(i * v);
			y.add(i * h + (h >> 2));
		}

		LinkedList<RadarView> viewAbove = new LinkedList<RadarView>();
		LinkedList<RadarView> viewBelow = new LinkedList<RadarView>();
		for (int i=0; i<size; i++) {
			final DeviceInfo host = hosts.get(i);
			int[] position = pickPosition(random, x, y, v);

			RadarView radarView = new RadarView(getContext());
			if (mode == 1)
				radarView.setMode(1);
			else 
				radarView.setMode(2);
			radarView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (clickListener != null) {
							clickListener.onHostClick(v, host);
						}
					}
				});
			radarView.bindUser(host);
			radarView.setGravity(Gravity.CENTER);
			radarView.start();
			// Measured without constraints so the view's natural width is known before a left edge
			// is chosen.
			radarView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int viewWidth = radarView.getMeasuredWidth();
			position[2] = viewWidth;
			// A view that would reach into the last column is pulled left so it ends one column
			// short of the edge, plus up to half a column. A view in column 0 is moved in to
			// between a third of a column and one column.
			if ((position[0] + viewWidth) > (width - v)) {
				position[0] = width - viewWidth - v + random.nextInt(v>>1);
			} else if (position[0] == 0) {
				position[0] = Math.max(random.nextInt(v), v / 3);
			}
			position[3] = Math.abs(position[1] - charY);
			radarView.setTag(position);

			// A view exactly on the centre line goes into the upper half.
			if (position[1] > charY) {
				viewBelow.add(radarView);
			} else {
				viewAbove.add(radarView);
			}
		}

		placeViews(viewAbove, charX, charY, h);
		placeViews(viewBelow, charX, charY, h);
	}

	/**
	 * Places the views again for the current hosts.
	 */
	public void refreshLayout() {
		layoutHosts();
	}

	public void addHost(DeviceInfo host) {
		// Hosts that are equal to one already present are ignored, and at most 10 are kept.
		// Nothing is redrawn until layoutHosts or refreshLayout runs.
		if (hosts.size() < 10 && !hosts.contains(host)) {
			hosts.add(host);
		}
	}

	public void removeHost(DeviceInfo host) {
		if (hosts.contains(host)) {
			hosts.remove(host);
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public Vector<DeviceInfo> getHosts() {
		return hosts;
	}

	@Override
	public void onGlobalLayout() {
		int w = getWidth();
		int h = getHeight();

		// Only stores the new size. Children keep their positions until layoutHosts is called
		// again.
		if (width != w || height != h) {
			width = w;
			height = h;
		}
	}

	public void setMode(int _mode) {
		mode = _mode;
	}

	public void setOnRadarHostViewClickListener(OnHostClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public interface OnHostClickListener {
		void onHostClick(View view, DeviceInfo host);
	}
}
