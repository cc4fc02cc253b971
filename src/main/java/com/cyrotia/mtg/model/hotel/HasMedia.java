package com.cyrotia.mtg.model.hotel;

/**
 * An object that has its own media (logo, background, images).
 */
public interface HasMedia {
}
