/*
 * Dialog click handler that passes the scanned hotel id and its full QR response to the QR scan
 * activity. Which button was pressed is ignored, so any button triggers it.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;

public final class QrConfirmClickListener implements DialogInterface.OnClickListener {
   public final HotelInfoQRScanActivity activity;
   public final QRResponseDataHolder holder;

   public QrConfirmClickListener(HotelInfoQRScanActivity activity, QRResponseDataHolder holder) {
      this.activity = activity;
      this.holder = holder;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      activity.handlePartnerHotel(holder.hotelId, holder);
   }
}
