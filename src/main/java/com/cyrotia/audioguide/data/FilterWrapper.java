/*
 * A plain holder for the state of one filter pass: a search word, a list of FilterItem, an
 * Integer-to-Integer map, a String value and a boolean flag, each with a getter and a setter and
 * no other logic.
 */
package com.cyrotia.audioguide.data;

import app.hotels.filter.FilterItem;

import java.util.List;
import java.util.Map;

public class FilterWrapper {

    private String searchWord;
    private List<FilterItem> listOfItems;
    /**
     * The setter stores the caller's map reference itself. Later changes the caller makes to that
     * map show through getSortedDistanceMap.
     */
    private Map<Integer, Integer> sortedDistanceMap;
    /**
     * Held as text rather than a number. It is returned exactly as it was set.
     */
    private String nbrPOIFiltered;
    private boolean latchIsIntersect;

    public List<FilterItem> getListOfItems() {
        return listOfItems;
    }

    public String getNbrPOIFiltered() {
        return nbrPOIFiltered;
    }

    public String getSearchWord() {
        return searchWord;
    }

    public Map<Integer, Integer> getSortedDistanceMap() {
        return sortedDistanceMap;
    }

    public boolean isLatchIsIntersect() {
        return latchIsIntersect;
    }

    public void setLatchIsIntersect(boolean latchIsIntersect) {
        this.latchIsIntersect = latchIsIntersect;
    }

    /**
     * The list is kept by reference and not copied, like the map.
     */
    public void setListOfItems(List<FilterItem> listOfItems) {
        this.listOfItems = listOfItems;
    }

    public void setNbrPOIFiltered(String nbrPOIFiltered) {
        this.nbrPOIFiltered = nbrPOIFiltered;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public void setSortedDistanceMap(Map<Integer, Integer> sortedDistanceMap) {
        this.sortedDistanceMap = sortedDistanceMap;
    }

}
