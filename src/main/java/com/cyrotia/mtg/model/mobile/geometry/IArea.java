package com.cyrotia.mtg.model.mobile.geometry;

/**
 * An area around a poi in which the poi is told: a CircleArea or a PolygonArea.
 */
public interface IArea {
}
