package com.cyrotia.mtg.model.mobile;

/**
 * An item shown as an image with a label in grids and lists.
 */
public interface ILabelledImage {

	public String getId();

	public void setId(String id);

	public String getName();

	public void setName(String name);

	public String getImg();

	public void setImg(String img);
}
