/*
 * Builds ViewPager pages from a list of ScreenItem, one page per item, each with a title, an HTML
 * description and an image whose URL is the item's subtitle. instantiateItem inflates each page,
 * sizes its text from the screen width, adds it to the container and returns the page view itself
 * as the page key. isViewFromObject matches that key by equality, and destroyItem removes it.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.state.AppState;
import androidx.viewpager.widget.PagerAdapter;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView;
import com.cyrotia.audioguide.ui.components.hotels.ScreenItem;

import java.util.List;

public final class HealthIntroPagerAdapter extends PagerAdapter
{
	public Context context;
	public List<ScreenItem> items;
	public float imageWidth;
	public int spacing;
	
	public HealthIntroPagerAdapter(Context context, List<ScreenItem> items, int screenWidth, float imageWidth, int spacing)
	{
		this.context = context;
		this.items = items;
		// The screen width in dp drives both the body and the title font sizes.
		this.screenWidthDp = screenWidth;
		this.imageWidth = imageWidth;
		this.spacing = spacing;

		AppState.isConnectionUsable();
	}

	@Override
	public final int getCount()
	{
		return items.size();
	}

	@Override
	public final boolean isViewFromObject(View view, Object object)
	{
		return view.equals(object);
	}
	
	public int screenWidthDp;
	
	@Override
	public final Object instantiateItem(ViewGroup container, final int position)
	{
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.layout_intro_health_screen, null);

		ScrollView mainScrollView = (ScrollView)view.findViewById(R.id.scroll);
		final LinearLayout textLinearLayout = (LinearLayout)view.findViewById(R.id.intro_LL);
		final ImageView imageView = (ImageView)view.findViewById(R.id.intro_img);
		final TouchImageView backgroundImageView = (TouchImageView)view.findViewById(R.id.intro_img_in_background);
		final TextView introTitle = (TextView)view.findViewById(R.id.intro_title);
		introTitle.setText(items.get(position).title);

		FrameLayout webContainer = (FrameLayout)view.findViewById(R.id.web_container);
		TextView introtext = new TextView(context);
		webContainer.addView(introtext);

		introtext.setTextColor(context.getResources().getColor(R.color.color_blue_popup_menu));
		final String textData = items.get(position).description;

		// The body size steps up at 340, 500 and 800 dp; e.g. 600 dp gives 22.
		introtext.setTextSize(14);
		if (screenWidthDp >= 340)
			introtext.setTextSize(16);
		if (screenWidthDp >= 500)
			introtext.setTextSize(22);
		if (screenWidthDp >= 800)
			introtext.setTextSize(26);

        // The description is wrapped in html and body tags and parsed as HTML, with the legacy
        // mode flag on API 24 and up.
        String rawData = "<html><body>" + textData + "</body></html>";
		if (Build.VERSION.SDK_INT >= 24) 
		{
		      introtext.setText(Html.fromHtml(rawData, Html.FROM_HTML_MODE_LEGACY));
		} 
		else 
		{
		      introtext.setText(Html.fromHtml(rawData));
		}
		
		backgroundImageView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);

		// A page with text shows its image above the text; a page without text shows only the background image
		if (textData == null || textData.trim().isEmpty()) // image only
		{
			backgroundImageView.setVisibility(View.VISIBLE);
			mainScrollView.setVisibility(View.GONE);
		}
		else // this is text-data
		{
			imageView.setVisibility(View.VISIBLE);
			mainScrollView.setVisibility(View.VISIBLE);
		}

		// With text present, the image keeps its aspect ratio at imageWidth and matches the
		// parent's width. E.g. a 400 by 200 drawable with imageWidth 900 gets a height of 450 px.
		if (textData != null && !textData.trim().isEmpty())
		{
			Drawable mainDrawable = AppData.getInstance().getImageByUrlAsIsNotBackground(items.get(position).subtitle, imageView);
			if (mainDrawable != null)
			{
				imageView.setImageDrawable(mainDrawable);
				float ratio = (float)mainDrawable.getIntrinsicHeight() / (float)mainDrawable.getIntrinsicWidth();
				int reqHeight = (int)((float)imageWidth * ratio);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, reqHeight);
				imageView.setLayoutParams(layoutParams);
			}
		}
		else
		{
			// Image-only pages load the same subtitle URL into the background view; a null
			// drawable leaves it empty.
			Drawable mainDrawable = AppData.getInstance().getImageByUrlAsIsNotBackground(items.get(position).subtitle, backgroundImageView);
			if (mainDrawable != null)
				backgroundImageView.setImageDrawable(mainDrawable);
		}

		RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The text block gets side margins of four spacings and a top margin of two, and a
		// single-page pager gets the same values.
		lp11.setMargins(spacing * 4, spacing * 2, spacing * 4, 0);
		
		if (items.size() == 1)
			lp11.setMargins(spacing * 4, spacing * 2, spacing * 4, 0);

		textLinearLayout.setLayoutParams(lp11);

		// The title uses strict thresholds, unlike the body: exactly 500 dp keeps 22, above 500
		// gives 32 and above 800 gives 36.
		introTitle.setTextSize(22);
		if (screenWidthDp > 500)
			introTitle.setTextSize(32);
		if (screenWidthDp > 800)
			introTitle.setTextSize(36);

		introTitle.setPadding(0, 0, 0, spacing);

		// The page is added to the container before it is returned, as ViewPager expects
		// instantiateItem to attach it.
		container.addView(view);

		return view;
	}

	
	
	/**
	 * This is the View-typed overload; the container is cast to ViewPager, and the page view
	 * returned by instantiateItem is removed from it.
	 */
	@Override
	public final void destroyItem(View container, int position, Object object)
	{
		((ViewPager)container).removeView((View)object);
	}
}
