/*
 * Builds and caches the round bitmaps that show how many markers a cluster holds. Each count is
 * drawn once and then reused from a static array on VtmMapViewAdapter.
 */
package com.cyrotia.audioguide.ui.components;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.marker.ClusterMarkerRenderer;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.marker.utils.ScreenUtils;

public final class ClusterBitmapRenderer extends ClusterMarkerRenderer {

	public ClusterBitmapRenderer(MarkerLayer markerLayer, MarkerSymbol markerSymbol, ClusterStyle style) {
		super(markerLayer, markerSymbol, style);
	}

	@Override
	public Bitmap getClusterBitmap(int size) {
		String text;
		// Counts of 99 or more share slot 99 and show "+", so the index always stays inside the
		// 100-slot cache. The cache is keyed only by count, so every renderer reuses whichever
		// bitmap was drawn first for that count.
		if(size >= 99)
		{
			size = 99;
			text = "+";
		}
		else
		{
			text = String.valueOf(size);
		}
		if(VtmMapViewAdapter.clusterBitmaps[size] != null)
			return VtmMapViewAdapter.clusterBitmaps[size];
		// The drawable size grows with the count: a cluster of 5 is drawn at 5 + 54 = 59, and "+"
		// at 153.
		ScreenUtils.ClusterDrawable clusterDrawable = new ScreenUtils.ClusterDrawable(size + 0x36, mStyleForeground, mStyleBackground, text);
		VtmMapViewAdapter.clusterBitmaps[size] = clusterDrawable.getBitmap();
		return VtmMapViewAdapter.clusterBitmaps[size];
	}
}
