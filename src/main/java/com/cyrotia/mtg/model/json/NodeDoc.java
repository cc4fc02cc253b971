package com.cyrotia.mtg.model.json;

/**
 * Helper class for json parsing: the content of a node.
 */
public class NodeDoc {

	public String name;
	public String description;
	public Object[] photos;
}
