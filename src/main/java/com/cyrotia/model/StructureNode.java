package com.cyrotia.model;

/**
 * A node of a hotel or city structure; holds the ways its children are shown.
 */
public class StructureNode {

	public static enum LVIEW_TYPE {
		GALLERY, ROND
	}

	public static enum LVIEW_SUBTYPE {
		GRID0, GRID1, GRID2, GRID3, GRID4
	}

	public static enum POIGRID_DISPLAY {
		MAP, MAPONLY
	}
}
