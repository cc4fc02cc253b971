/*
 * Pairs a language string with a list of cities. The list starts empty rather than null; setList
 * replaces it, and getList returns the list itself, so changes through it affect this container.
 */
package com.cyrotia.audioguide.data.places;

import java.util.ArrayList;
import java.util.List;

/**
 * The destinations list in one language.
 */
public class CitiesContainer {
    private String language;
    private List<City> list = new ArrayList<>();

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public List<City> getList() {
        return list;
    }

    public void setList(List<City> list) {
        this.list = list;
    }
}
