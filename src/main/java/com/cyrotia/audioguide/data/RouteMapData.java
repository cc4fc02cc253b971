/*
 * Carries the map data for one route: a journal, markers, drawn paths, the coordinate points and a
 * status code. Markers and paths are created lazily as empty lists on first read, so their getters
 * never return null, while points is returned as stored. Only points and status are left without
 * the transient modifier, so they are the fields Java serialization keeps.
 */
package com.cyrotia.audioguide.data;

import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.model.Journal;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.ui.support.RoutePath;

public class RouteMapData
{
    /**
     * Transient, so Java serialization and serializers that honor the keyword skip this field and
     * the two lists below.
     */
    private transient                   Journal             journal;
    private transient List<Marker>      markers             = null;
    private transient List<RoutePath>   paths               = null;
    private           ArrayList<LatLng> points;
    /**
     * Starts at 0; compare with STAT_DEL, whose value is 5.
     */
    private int                         status = 0;
    public static int STAT_DEL = 5;

    public Journal getJournal()
    {
        return journal;
    }

    /**
     * Creates the list on first call, and again after setMarkers(null), so callers can add markers
     * without a null check.
     */
    public List<Marker> getMarkers()
    {
        if ( null == markers ) {
            markers = new ArrayList<>();
        }
        return markers;
    }

    public List<RoutePath> getPaths()
    {
        if ( null == paths ) {
            paths = new ArrayList<>();
        }
        return paths;
    }

    /**
     * No lazy creation here, so this returns null until setPoints is called with a list.
     */
    public ArrayList<LatLng> getPoints()
    {
        return points;
    }

    public int getStatus()
    {
        return status;
    }

    public void setJournal( Journal journal )
    {
        this.journal = journal;
    }

    /**
     * Stores the given list itself, so later changes to it by the caller show up through
     * getMarkers.
     */
    public void setMarkers( List<Marker> markers )
    {
        this.markers = markers;
    }

    public void setPaths( List<RoutePath> paths )
    {
        this.paths = paths;
    }

    public void setPoints( ArrayList<LatLng> points )
    {
        this.points = points;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }
}
