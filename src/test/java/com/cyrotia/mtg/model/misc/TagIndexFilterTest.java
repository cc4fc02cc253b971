/*
 * Parses tag trees from JSON with Gson, narrows them to a set of ids, collapses them to two
 * levels, and then checks which branches, ids and price categories remain. Both tests filter first
 * and reduce afterwards. The POI tree is filtered in place. The ads tree is filtered on a clone,
 * and the parsed cache is then checked to still hold every campaign.
 */
package com.cyrotia.mtg.model.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrotia.mtg.model.json.AdsNodeTagIndexDoc;
import com.cyrotia.mtg.model.json.PoiTagIndexDoc;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The two-level filter of the map and of the offers: the tag tree from the city data narrowed to the
 * pois (campaigns) at hand, then reduced to two levels.
 */
public class TagIndexFilterTest {

    private static final Gson GSON = new Gson();

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void poiTreeIsNarrowedToVisiblePoisAndReducedToTwoLevels() {
        // The JSON has unquoted keys and values, which Gson's lenient parsing in fromJson accepts.
        // Below the root sits food, then restaurants, bars and cafes, with italian and pizza under
        // restaurants.
        PoiTagIndex root = GSON.fromJson("{poiTagIndex:{childTags:{food:{childTags:{"
                + "restaurants:{poiIds:[p1,p2],priceCategory:true,priceCategoryIndex:{1:[p1],3:[p2]},"
                + "  childTags:{italian:{poiIds:[p3],childTags:{pizza:{poiIds:[p5]}}}}},"
                + "bars:{poiIds:[p6]},"
                + "cafes:{poiIds:[p4]}}}}}}", PoiTagIndexDoc.class).poiTagIndex;

        // Only p2 and p6 are dropped. Bars held only p6, so it disappears. Restaurants keeps p1,
        // and its price index keeps only category 1, because category 3 held only p2.
        root.filterByPoiIds(set("p1", "p3", "p4", "p5"));
        root.reduceTreeLevels();

        // Food no longer appears: its remaining children sit directly under the root, in their
        // JSON order.
        assertEquals(List.of("restaurants", "cafes"), List.copyOf(root.getChildTags().keySet()));
        PoiTagIndex restaurants = root.getChildTag("restaurants");
        assertEquals(set("p1"), restaurants.getPoiIds());
        assertEquals(Set.of(1), restaurants.getPriceCategoryIndex().keySet());
        PoiTagIndex italian = restaurants.getChildTag("italian");
        // The p5 of pizza is folded into italian at the second level, which leaves italian without
        // children.
        assertEquals(set("p3", "p5"), italian.getPoiIds());
        assertTrue(italian.getChildTags().isEmpty());
        // getAllPoiIds gathers ids from the whole reduced tree and equals the filter set, so
        // folding lost no kept id.
        assertEquals(set("p1", "p3", "p4", "p5"), root.getAllPoiIds());
    }

    @Test
    public void adsTreeIsNarrowedOnACloneAndTheCacheStaysWhole() throws Exception {
        AdsNodeTagIndex cache = GSON.fromJson("{adsNodeTagIndex:{childTags:{all:{childTags:{"
                + "tours:{campaignIds:[1],childTags:{boat:{childTags:{night:{campaignIds:[2]}}}}},"
                + "museums:{campaignIds:[4]},spa:{campaignIds:[3]}}}}}}", AdsNodeTagIndexDoc.class).adsNodeTagIndex;

        // Filtering acts on the clone. The checks on cache further down show that the child maps
        // the filter changes are not shared with it.
        AdsNodeTagIndex valid = (AdsNodeTagIndex) cache.clone();
        valid.filterByCampaignIds(new HashSet<>(Arrays.asList(1, 2, 4)));
        valid.reduceTreeLevels();

        // Spa held only campaign 3, so it is removed, and the top level all is collapsed just as
        // food was.
        assertEquals(List.of("tours", "museums"), List.copyOf(valid.getChildTags().keySet()));
        AdsNodeTagIndex boat = valid.getChildTags().get("tours").getChildTags().get("boat");
        // Campaign 2 from night moves up into boat, which then has no children.
        assertEquals(Set.of(2), boat.getCampaignIds());
        assertTrue(boat.getChildTags().isEmpty());

        AdsNodeTagIndex all = cache.getChildTags().get("all");
        assertEquals(List.of("tours", "museums", "spa"), List.copyOf(all.getChildTags().keySet()));
        assertEquals(Set.of(2), all.getChildTags().get("tours").getChildTags().get("boat")
                .getChildTags().get("night").getCampaignIds());
    }
}
