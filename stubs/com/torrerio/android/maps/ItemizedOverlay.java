// Plain stand-in for the map SDK's ItemizedOverlay (the map renderer cannot be had here): markers
// drawn centred on their points; a tap on one is told to the OnClickListener.
package com.torrerio.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay extends Overlay {

	public interface OnClickListener {
		void onClicked(ItemizedOverlay overlay, OverlayItem item);
	}

	private final Drawable defaultMarker;
	private OnClickListener onClickListener;
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
		dotPaint.setColor(Color.BLUE);
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/** Number of items. */
	abstract int size();

	/** The item at index i, drawn in index order (the last on top). */
	abstract OverlayItem getItem(int i);

	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (int i = 0; i < size(); i++) {
			OverlayItem item = getItem(i);
			if (item.getPoint() == null) {
				continue;
			}
			PointF p = mapView.toPixels(item.getPoint());
			Drawable marker = markerOf(item);
			if (marker != null) {
				marker.setBounds(bounds(marker, p));
				marker.draw(canvas);
			} else {
				canvas.drawCircle(p.x, p.y, MapView.DOT_RADIUS, dotPaint);
			}
		}
	}

	@Override
	boolean onTap(float x, float y, MapView mapView) {
		for (int i = size() - 1; i >= 0; i--) {
			OverlayItem item = getItem(i);
			if (item.getPoint() == null) {
				continue;
			}
			PointF p = mapView.toPixels(item.getPoint());
			Drawable marker = markerOf(item);
			Rect hit = marker != null ? bounds(marker, p) : new Rect();
			// Small markers still get a finger-sized target.
			hit.union(Math.round(p.x - MapView.TOUCH_RADIUS), Math.round(p.y - MapView.TOUCH_RADIUS),
					Math.round(p.x + MapView.TOUCH_RADIUS), Math.round(p.y + MapView.TOUCH_RADIUS));
			if (hit.contains(Math.round(x), Math.round(y))) {
				if (onClickListener != null) {
					onClickListener.onClicked(this, item);
				}
				return true;
			}
		}
		return false;
	}

	private Drawable markerOf(OverlayItem item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	private static Rect bounds(Drawable marker, PointF p) {
		int w = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : 2 * MapView.DOT_RADIUS;
		int h = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : 2 * MapView.DOT_RADIUS;
		int left = Math.round(p.x - w / 2f);
		int top = Math.round(p.y - h / 2f);
		return new Rect(left, top, left + w, top + h);
	}
}
