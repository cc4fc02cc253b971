/*
 * Each constant starts with a dot so it can be put after the app's package name. For example,
 * POI_GRID after package p gives p.hotels.HotelInfoPOIGridActivity. Because links are resolved by
 * field name, renaming a field changes which links resolve. Changing a value must keep it equal to
 * the activity's real package path, or the class will not be found.
 */
package com.cyrotia.mtg.model.hotel;

/**
 * The activity a node link names (its "activity"), as the class name relative to the app
 * package. RemoteStartActivity looks a link's activity up here by field name.
 */
public class ActivityClassName {

	/**
	 * Sits directly under the app package, as do WEB, WIFI, CURRENCY_CONVERTER and ABOUT; every
	 * other constant is under the hotels sub-package.
	 */
	public static final String MAP = ".FastMapActivity";
	/**
	 * Grid and single screens come in pairs, such as POI_GRID and POI, ADVERTISEMENTS_GRID and
	 * ADVERTISEMENT, and ROUTE_GRID and ROUTE.
	 */
	public static final String POI_GRID = ".hotels.HotelInfoPOIGridActivity";
	public static final String POI_STATIC_GRID = ".hotels.HotelInfoPOIStaticGridActivity";
	public static final String POI = ".hotels.HotelInfoPOIActivity";
	public static final String POI_COMMENTS_GRID = ".hotels.HotelInfoPOICommentsGridActivity";
	public static final String ADVERTISEMENTS_GRID = ".hotels.HotelInfoAdvertisementsGridActivity";
	public static final String ADVERTISEMENT = ".hotels.HotelInfoAdvertisementActivity";
	public static final String BEACON_ITEMS_GRID = ".hotels.HotelInfoBeaconItemsGridActivity";
	public static final String SEARCH_ITEMS_GRID = ".hotels.HotelInfoSearchItemsGridActivity";
	public static final String ROUTE_GRID = ".hotels.HotelInfoRouteGridActivity";
	public static final String ROUTE = ".hotels.HotelInfoRouteActivity";
	public static final String INFORMATION = ".hotels.HotelInfoInformationActivity";
	public static final String SERVICES = ".hotels.HotelInfoServicesActivity";
	public static final String REQUEST = ".hotels.HotelInfoRequestActivity";
	public static final String QUESTIONNAIRE = ".hotels.HotelInfoQuestionnaireActivity";
	public static final String WEATHER = ".hotels.HotelInfoWeatherActivity";
	public static final String PLANNING = ".hotels.HotelInfoPlanningActivity";
	public static final String CONTACTS = ".hotels.HotelInfoContactsActivity";
	public static final String NOTIFICATIONS_HISTORY = ".hotels.HotelInfoNotificationsHistoryActivity";
	public static final String PARTNERS_HISTORY = ".hotels.HotelInfoPartnersHistoryActivity";
	public static final String PROFILE = ".hotels.HotelInfoProfileActivity";
	public static final String QR_SCAN = ".hotels.HotelInfoQRScanActivity";
	public static final String WEB = ".WebActivity";
	public static final String WIFI = ".WifiActivity";
	public static final String CURRENCY_CONVERTER = ".CurrencyConverterActivity";
	public static final String ABOUT = ".AboutActivity";
}
