// Plain stand-in for the map SDK's MapView (the map renderer cannot be had here): draws no tiles,
// only its overlays as plain shapes around its centre (Web Mercator metres) at its zoom level.
// Dragging pans the map, a tap on a marker is told to its overlay's OnClickListener, and the
// MapViewEventListeners are told when the centre or the zoom changes.
package com.torrerio.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MapView extends View {

	public interface MapViewEventListener {
		void longTouch(MapView mapView);

		void mapLoaded(MapView mapView);

		void move(MapView mapView);

		void moveEnd(MapView mapView);

		void moveStart(MapView mapView);

		void touch(MapView mapView);

		void zoomEnd(MapView mapView);

		void zoomStart(MapView mapView);
	}

	/** Metres a pixel at zoom level 0 (the equator's length over 256 pixels). */
	private static final double RESOLUTION_0 = 156543.03392;
	private static final int MIN_ZOOM = 0;
	private static final int MAX_ZOOM = 18;
	/** Radius in pixels of a point or marker drawn without a picture. */
	static final int DOT_RADIUS = 8;
	/** Half-size in pixels of the least area that a tap on a marker may hit. */
	static final int TOUCH_RADIUS = 24;

	private final List<LayerView> layers = new ArrayList<LayerView>();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final List<MapViewEventListener> listeners = new ArrayList<MapViewEventListener>();
	private final MapController controller = new MapController(this);
	private Point2D center = new Point2D(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean builtInZoomControls;
	private int cacheSize;

	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		if (getBackground() == null) {
			setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
		}
	}

	public void addLayer(LayerView layer) {
		layers.add(layer);
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void setCacheSize(int size) {
		cacheSize = size;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void addMapViewEventListener(MapViewEventListener listener) {
		listeners.add(listener);
	}

	public Point2D getCenter() {
		return new Point2D(center.x, center.y);
	}

	public void zoomIn() {
		changeZoom(zoom + 1);
	}

	public void zoomOut() {
		changeZoom(zoom - 1);
	}

	/** Lets go of layers, overlays and listeners; the view draws nothing more. */
	public void destroy() {
		listeners.clear();
		overlays.clear();
		layers.clear();
		invalidate();
	}

	void changeZoom(int newZoom) {
		newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		if (newZoom == zoom) {
			return;
		}
		for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
			l.zoomStart(this);
		}
		zoom = newZoom;
		invalidate();
		for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
			l.zoomEnd(this);
		}
	}

	void changeCenter(Point2D newCenter) {
		if (newCenter == null || (newCenter.x == center.x && newCenter.y == center.y)) {
			return;
		}
		for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
			l.moveStart(this);
		}
		center = new Point2D(newCenter.x, newCenter.y);
		invalidate();
		for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
			l.move(this);
		}
		for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
			l.moveEnd(this);
		}
	}

	private double resolution() {
		return RESOLUTION_0 / Math.pow(2, zoom);
	}

	/** The view pixel of a Web Mercator point. */
	PointF toPixels(Point2D point) {
		double res = resolution();
		return new PointF((float) (getWidth() / 2.0 + (point.x - center.x) / res),
				(float) (getHeight() / 2.0 - (point.y - center.y) / res));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
				l.touch(this);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
				dragging = true;
				for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
					l.moveStart(this);
				}
			}
			if (dragging) {
				double res = resolution();
				center = new Point2D(center.x - (event.getX() - lastX) * res, center.y + (event.getY() - lastY) * res);
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
				for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
					l.move(this);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
					l.moveEnd(this);
				}
			} else if (isClickable()) {
				List<Overlay> current = new ArrayList<Overlay>(overlays);
				for (int i = current.size() - 1; i >= 0; i--) {
					if (current.get(i).onTap(event.getX(), event.getY(), this)) {
						break;
					}
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
					l.moveEnd(this);
				}
			}
			return true;
		default:
			return true;
		}
	}
}
