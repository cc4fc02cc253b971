package app.ui.support;

/**
 * The city to return to when the user leaves the destination list without choosing a new one.
 */
public final class CityInfo {
    public String cityId;
}
