/*
 * Orders partner history entries by hotel load date, oldest first.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.hotels.PartnerHistoryData;

import java.util.Comparator;

public final class HotelLoadDateComparator implements Comparator {
    public static final HotelLoadDateComparator INSTANCE = new HotelLoadDateComparator();

    @Override
    public final int compare(Object obj, Object obj2) {
        PartnerHistoryData partnerHistoryData = (PartnerHistoryData) obj;
        PartnerHistoryData partnerHistoryData2 = (PartnerHistoryData) obj2;
        boolean z = HotelInfoStartPageActivity.showMapOnStart;
        // Comparing the boxed longs gives the same result as Long.compare, with no overflow from
        // subtraction; both arguments must be PartnerHistoryData.
        return Long.valueOf(partnerHistoryData.getHotelLoadDate()).compareTo(Long.valueOf(partnerHistoryData2.getHotelLoadDate()));
    }
}
