package com.cyrotia.model;

/**
 * A box in coordinate space given by its minimum and maximum along each dimension (0 = x, 1 = y).
 */
public interface Envelope {

	public double getMinimum(int dimension);

	public double getMaximum(int dimension);
}
