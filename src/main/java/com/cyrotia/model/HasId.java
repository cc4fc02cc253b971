package com.cyrotia.model;

/**
 * An object known by an id.
 */
public interface HasId {

	public String getId();
}
