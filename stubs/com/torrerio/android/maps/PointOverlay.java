// Plain stand-in for the map SDK's PointOverlay (the map renderer cannot be had here): one point,
// drawn as its bitmap centred on the point, or as a dot when it has none.
package com.torrerio.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

public class PointOverlay extends Overlay {

	private Point2D data;
	private Bitmap bitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PointOverlay() {
		paint.setColor(Color.RED);
	}

	public void setData(Point2D data) {
		this.data = data;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (data == null) {
			return;
		}
		PointF p = mapView.toPixels(data);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight() / 2f, paint);
		} else {
			canvas.drawCircle(p.x, p.y, MapView.DOT_RADIUS, paint);
		}
	}
}
