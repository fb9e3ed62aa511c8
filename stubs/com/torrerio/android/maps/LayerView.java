// Plain stand-in for the map SDK's LayerView (the map renderer cannot be had here): a tile layer's
// address and scales, held but not fetched; MapView draws no tiles.
package com.torrerio.android.maps;

import android.content.Context;
import android.view.View;

public class LayerView extends View {

	private String url;
	private double[] scales;

	public LayerView(Context context) {
		super(context);
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setScales(double[] scales) {
		this.scales = scales;
	}
}
