package com.cyrotia.mtg.model.hotel;

import com.cyrotia.model.StructureNode.LVIEW_SUBTYPE;

/**
 * Interface for represent Obejct who have Ui theme properties for using in gallery. 
 * id - unique identifier
 * lviewSubType - gallery type view
 * galleryBGColor - background color in gallery
 * galleryGradientBGColor - gradient background color
 * galleryFontColor - color of text in gallery
 *
 */
public interface HasUITheme {

	
	/**
	 * Implementations supply the gallery colours as strings; the values are returned exactly as
	 * stored.
	 */
	public String getId();
	
	public LVIEW_SUBTYPE getLviewSubType();
	
	public String getGalleryBGColor();	

	public String getGalleryGradientBGColor();
	
	public String getGalleryFontColor();
}
