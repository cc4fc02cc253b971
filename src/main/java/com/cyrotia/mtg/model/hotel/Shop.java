package com.cyrotia.mtg.model.hotel;

/**
 * A shop of a hotel.
 */
public class Shop {
}
