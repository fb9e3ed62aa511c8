/*
 * Draws the icon_center bitmap so that its bottom edge is centred on the middle of the view. The
 * bitmap and the computed draw position are static and shared by every instance; each constructor
 * call reloads the bitmap.
 */
package com.belmedor.areabusassistant.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.belmedor.areabusassistant.dengzhou.R;

/**
 *  中心点图标
 */
public class MyIcon extends View{
	
	public  static Bitmap mBitmap;
	/**
	 * Left and top of the last drawn icon, recomputed on each draw.
	 */
	public  static int w ;
	public  static int h ;
	
	public MyIcon(Context context) {
		super(context);
		mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_center);
	}
	
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //视图中心点，图标底边居中于此
        w = this.getWidth()/2-mBitmap.getWidth()/2;
        h = this.getHeight()/2-mBitmap.getHeight();
        canvas.drawBitmap(mBitmap, w, h, null);
	}
}
