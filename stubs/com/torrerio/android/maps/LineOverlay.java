// Plain stand-in for the map SDK's LineOverlay (the map renderer cannot be had here): a polyline
// through its points with the given paint, its vertices marked as dots when showPoints is on.
package com.torrerio.android.maps;

import java.util.List;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class LineOverlay extends Overlay {

	private List<Point2D> data;
	private Paint linePaint;
	private boolean showPoints = true;

	public LineOverlay() {
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(5);
		linePaint.setColor(Color.BLUE);
	}

	public void setData(List<Point2D> data) {
		this.data = data;
	}

	public void setLinePaint(Paint linePaint) {
		this.linePaint = linePaint;
	}

	public void setShowPoints(boolean showPoints) {
		this.showPoints = showPoints;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (data == null || data.isEmpty()) {
			return;
		}
		Path path = new Path();
		for (int i = 0; i < data.size(); i++) {
			PointF p = mapView.toPixels(data.get(i));
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		canvas.drawPath(path, linePaint);
		if (showPoints) {
			Paint dot = new Paint(linePaint);
			dot.setStyle(Paint.Style.FILL);
			float radius = Math.max(linePaint.getStrokeWidth(), MapView.DOT_RADIUS / 2f);
			for (Point2D point : data) {
				PointF p = mapView.toPixels(point);
				canvas.drawCircle(p.x, p.y, radius, dot);
			}
		}
	}
}
