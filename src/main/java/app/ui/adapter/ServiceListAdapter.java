/*
 * Lists hotel or city services as expandable cards in a RecyclerView. The constructor fixes the
 * image height and reads the destination's stored view mode, which decides how images are loaded.
 * onBindViewHolder fills each row from its ServiceData and expands or collapses it from
 * checkedStates. ToggleClickListener flips an entry there and rebinds the list. Clicks on the main
 * layout or the service card go to the ServicesListFragment through the click listeners.
 */
package app.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppPreferences;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.ServiceData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ServiceListAdapter extends RecyclerView.Adapter {
	/**
	 * Holds one Boolean per service, by position, recording whether that row is expanded. It is
	 * filled only in the constructor, so it must stay at least as long as services or get(i) in
	 * onBindViewHolder throws.
	 */
	public final ArrayList checkedStates;
	/**
	 * When true, images are fetched through getImageByName with an empty placeholder instead of
	 * getImageByUrlAsIsNotBackground.
	 */
	public boolean cityViewMode;
	public final Activity activity;
	/**
	 * This is the image height used whenever a service has an image.
	 */
	public final int itemWidth;
	public final ServicesListFragment listener;
	public final List<ServiceData> services;

	public final class ServiceViewHolder extends RecyclerView.ViewHolder {
		// The adapter that created this holder
		public final ServiceListAdapter adapter = ServiceListAdapter.this;
		public View itemView;
		public CardView goToServiceCard;
		public ImageView iconView;
		public ImageView imageView;
		public LinearLayout mainLayout;
		public TextView descriptionText;
		public LinearLayout headerLayout;
		public FrameLayout questionFrame;
		public ImageView questionIcon;
		public TextView titleText;

		public ServiceViewHolder(View view) {
			super(view);
			this.itemView = view;
			this.mainLayout = (LinearLayout) view.findViewById(R.id.main_LL);
			this.headerLayout = (LinearLayout) view.findViewById(R.id.header_LL);
			this.questionFrame = (FrameLayout) view.findViewById(R.id.question_mark_FL);
			this.titleText = (TextView) view.findViewById(R.id.serviceTitleText);
			this.descriptionText = (TextView) view.findViewById(R.id.serviceDescription);
			this.iconView = (ImageView) view.findViewById(R.id.icon);
			this.imageView = (ImageView) view.findViewById(R.id.serviceImage);
			this.questionIcon = (ImageView) view.findViewById(R.id.questionIcon);
			ImageView chevronIcon = (ImageView) view.findViewById(R.id.chevronIcon);
			ImageView chevronIconAgain = (ImageView) view.findViewById(R.id.chevronIcon);
			this.goToServiceCard = (CardView) view.findViewById(R.id.go_to_service_CV);
		}
	}

	public ServiceListAdapter(List<ServiceData> list, Activity activity, ServicesListFragment servicesListFragment) {
		this.services = list;
		this.listener = servicesListFragment;
		this.activity = activity;
		// Example: a services_list_width of 300 px gives an itemWidth of 100.
		this.itemWidth = (int) (activity.getResources().getDimension(R.dimen.services_list_width) / 3.0f);
		this.checkedStates = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			this.checkedStates.add(Boolean.FALSE);
		}
		this.cityViewMode = false;
		String destinationId = AppPreferences.instance.getDestinationId();
		// With no destination id the lookup is skipped and cityViewMode stays false.
		if (!destinationId.isEmpty()) {
			HashMap jsonMap = (HashMap) AppPreferences.instance.getJsonMap("citiesViewMode");
			if (jsonMap.get(destinationId) != null) {
				String viewMode = (String) jsonMap.get(destinationId);
				// The mode is on only when the stored value for this destination is exactly "100".
				// A missing, null or empty value leaves it off.
				if (!(viewMode == null || viewMode.isEmpty() || !((String) jsonMap.get(destinationId)).equals("100"))) {
					this.cityViewMode = true;
				}
			}
		}
	}

	@Override
	public final int getItemCount() {
		return this.services.size();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return new ServiceViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.common_service_list_item_layout, viewGroup, false));
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		Drawable drawable;
		ServiceViewHolder serviceViewHolder = (ServiceViewHolder) viewHolder;
		ServiceData serviceData = (ServiceData) this.services.get(i);
		// Both views are tagged with the row position as a string.
		serviceViewHolder.goToServiceCard.setTag("" + i);
		serviceViewHolder.headerLayout.setTag("" + i);
		ViewGroup.LayoutParams layoutParams = serviceViewHolder.itemView.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
			// Example: a counter of 20 gives 10 px side margins and a 20 px bottom margin. Only
			// the first row also gets a 20 px top margin, so the gap above it matches the gaps
			// between rows.
			marginLayoutParams.leftMargin = AGActionBarActivity.counter / 2;
			marginLayoutParams.topMargin = 0;
			marginLayoutParams.rightMargin = AGActionBarActivity.counter / 2;
			marginLayoutParams.bottomMargin = AGActionBarActivity.counter;
			if (i == 0) {
				marginLayoutParams.topMargin = AGActionBarActivity.counter;
			}
			serviceViewHolder.itemView.requestLayout();
		}
		// The description is parsed as HTML and flattened to plain text, so tags and entities
		// don't appear in the row.
		serviceViewHolder.descriptionText.setText(Html.fromHtml(serviceData.getDescription()).toString());
		serviceViewHolder.imageView.setImageDrawable(serviceViewHolder.adapter.activity.getResources().getDrawable(R.drawable.spinner_frame_transparent));
		// The image starts at zero height with a placeholder, so rows without an image URL
		// collapse the image area. A recycled row also keeps no earlier image this way.
		serviceViewHolder.imageView.getLayoutParams().height = 0;
		String imageUrl = serviceData.getImageUrl();
		if (imageUrl != null && !imageUrl.isEmpty()) {
			if (serviceViewHolder.adapter.cityViewMode) {
				AppData appData = AppData.getInstance();
				ImageView imageView = serviceViewHolder.imageView;
				Activity activity = serviceViewHolder.adapter.activity;
				drawable = appData.getImageByName(imageUrl, imageView, activity, activity.getResources().getDrawable(R.drawable.empty), false);
			} else {
				drawable = AppData.getInstance().getImageByUrlAsIsNotBackground(imageUrl, serviceViewHolder.imageView);
			}
			// The height is set whether or not a drawable came back right away, so the space is
			// reserved for the image.
			serviceViewHolder.imageView.getLayoutParams().height = serviceViewHolder.adapter.itemWidth;
			if (drawable != null) {
				serviceViewHolder.imageView.setImageDrawable(drawable);
			}
		}
		// The icon is cleared before loading because a recycled holder may still show the previous
		// service's icon.
		serviceViewHolder.iconView.setImageDrawable((Drawable) null);
		String shortcutImageUrl = serviceData.getShortcutImageUrl();
		if (shortcutImageUrl != null && !shortcutImageUrl.isEmpty()) {
			if (serviceViewHolder.adapter.cityViewMode) {
				AppData appData = AppData.getInstance();
				ImageView iconView = serviceViewHolder.iconView;
				Activity activity = serviceViewHolder.adapter.activity;
				drawable = appData.getImageByName(shortcutImageUrl, iconView, activity, activity.getResources().getDrawable(R.drawable.empty), false);
			} else {
				drawable = AppData.getInstance().getImageByUrlAsIsNotBackground(shortcutImageUrl, serviceViewHolder.iconView);
			}
			if (drawable != null) {
				serviceViewHolder.iconView.setImageDrawable(drawable);
			}
		}
		// The tint comes from the service's gallery colour, which must be a string
		// Color.parseColor accepts or the bind throws IllegalArgumentException.
		serviceViewHolder.iconView.setColorFilter(Color.parseColor(serviceData.getGalleryGradientBGColor()));
		serviceViewHolder.titleText.setText(serviceData.getTitle());
		// An expanded row shows the close icon, image, description and service card; a collapsed
		// row hides all three with View.GONE.
		if (((Boolean) serviceViewHolder.adapter.checkedStates.get(i)).booleanValue()) {
			serviceViewHolder.questionIcon.setImageResource(R.drawable.question_close);
			serviceViewHolder.imageView.setVisibility(0);
			serviceViewHolder.descriptionText.setVisibility(0);
			serviceViewHolder.goToServiceCard.setVisibility(0);
		} else {
			serviceViewHolder.questionIcon.setImageResource(R.drawable.question_7);
			serviceViewHolder.imageView.setVisibility(8);
			serviceViewHolder.descriptionText.setVisibility(8);
			serviceViewHolder.goToServiceCard.setVisibility(8);
		}
		// Visibility 4 is View.INVISIBLE, so the question mark keeps its space even when hidden.
		// It becomes visible and clickable only when the description has non-whitespace text.
		serviceViewHolder.questionFrame.setVisibility(4);
		if (serviceViewHolder.descriptionText.getText() != null && !serviceViewHolder.descriptionText.getText().toString().trim().isEmpty()) {
			serviceViewHolder.questionFrame.setVisibility(0);
			serviceViewHolder.questionFrame.setOnClickListener(new ToggleClickListener(serviceViewHolder, i));
		}
		// The main layout and the service card both end in checkServiceAvailable; only the main
		// layout adds the pre-API-23 animation.
		serviceViewHolder.mainLayout.setOnClickListener(new ServiceAnimatedClickListener(serviceViewHolder, serviceData));
		serviceViewHolder.goToServiceCard.setOnClickListener(new ServiceClickListener(serviceViewHolder, serviceData));
	}
}
