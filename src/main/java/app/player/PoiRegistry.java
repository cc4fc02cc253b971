package app.player;

import app.poi.PoiItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Registry of POIs, tracking the ids of visited and removed ones.
 *
 */
public final class PoiRegistry {

    /**
     * POIs by their id
     */
    public final HashMap<String, PoiItem> poisById;

    /**
     * list of the registered POIs
     */
    public final ArrayList<PoiItem> poiList;

    /**
     * store id of visited POI.
     */
    @SuppressWarnings("rawtypes")
    public final HashSet visitedIds;

    /**
     * store id of removed POI.
     */
    @SuppressWarnings("rawtypes")
    public final HashSet removedIds;


    /**
     * Filters a list against this registry's visited and removed id sets; both exclusions are off
     * until set.
     */
    public final class PoiQuery {
        public boolean excludeVisited;
        public boolean excludeRemoved;
        public List<PoiItem> pois;

        /**
         *
         * @param queryItems
         *            the items to apply query against
         */
        public PoiQuery(List<PoiItem> queryItems) {
            this.excludeVisited = false;
            this.excludeRemoved = false;
            // A null list is treated as empty, so filter() then returns an empty list.
            if (queryItems == null)
                queryItems = new ArrayList<PoiItem>();
            this.pois = queryItems;
        }

        /**
         *
         * @return query result
         */
        public final List<PoiItem> filter() {
            // Returns a new list in source order; an item is kept only if it passes every enabled
            // exclusion.
            List<PoiItem> filteredPois = new ArrayList<PoiItem>();
            for (PoiItem current : this.pois) {

                if (this.excludeVisited) {
                    if (!passesVisitedFilter(current)) {
                        continue;
                    }
                }
                if (this.excludeRemoved) {
                    if (!passesRemovedFilter(current)) {
                        continue;
                    }
                }

                filteredPois.add(current);
            }

            return filteredPois;
        }

        /**
         * @return query result, as filter() gives it
         */
        public final List<PoiItem> getPois() {
            return filter();
        }

        public final boolean passesVisitedFilter(PoiItem poi) {
            return !visitedIds.contains(poi.getId());
        }

        public final boolean passesRemovedFilter(PoiItem poi) {
            return !removedIds.contains(poi.getId());
        }
    }

    /**
     * Gives access to the registry for changes; callers lock the editor and the registry.
     */
    public final class Editor {
        public final PoiRegistry registry = PoiRegistry.this;
    }

    public PoiRegistry() {
        poisById = new HashMap<String,PoiItem>();
        poiList = new ArrayList<PoiItem>();
        visitedIds = new HashSet ();
        removedIds = new HashSet ();
    }

    /**
     * Creates POI query command
     *
     * @return {@link PoiQuery} object
     */
    public final PoiQuery createQuery() {
        // The query holds poiList itself, not a copy, so later registry changes show up in its
        // results.
        return new PoiQuery(this.poiList);
    }

    /**
     * Only a POI whose id is registered is unlinked and marked removed; an unknown id leaves all
     * collections unchanged.
     */
    @SuppressWarnings("unchecked")
    public final synchronized void removePoi(PoiItem poi) {
        PoiItem poi2 = poisById.remove(poi.getId());
        if (poi2!=null ) {
            poiList.remove(poi2);
            removedIds.add(poi2.getId());
        }
    }


}
