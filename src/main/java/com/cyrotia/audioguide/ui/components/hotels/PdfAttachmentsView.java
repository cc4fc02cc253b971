/*
 * Horizontal strip listing an item's PDF attachments, shown once setAttachments gets a non-empty
 * list.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.london.R;

import app.ui.adapter.HotelInfoImagesAdapter;

import java.util.List;

import app.hotels.filter.PdfAttachmentHandler;

public class PdfAttachmentsView extends LinearLayout {

	public RecyclerView recyclerView;
	public Context context;

	public PdfAttachmentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_pdf_attachments_view, this);
		if (this.isInEditMode()) {
			return;
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.hotelInfoAttachmentRecyclerView);
	}

	/**
	 * A null or empty list leaves the view as it was. Otherwise the view and its list are shown, a
	 * horizontal layout manager is set, and the adapter receives a PdfAttachmentHandler bound to
	 * this view, the id and the list, plus whether the id is a hotel item.
	 */
	public final void setAttachments(List pdfList, String id) {
		if (pdfList == null) {
			return;
		}
		if (!pdfList.isEmpty()) {
			this.setVisibility(VISIBLE);
			recyclerView.setVisibility(VISIBLE);
			LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
			recyclerView.setLayoutManager(layoutManager);
			GlobalSearchHelper.isHotelItem(id);
			recyclerView.setAdapter(new HotelInfoImagesAdapter(new PdfAttachmentHandler(PdfAttachmentsView.this, id, pdfList), pdfList, GlobalSearchHelper.isHotelItem(id)));
		}
	}
}
