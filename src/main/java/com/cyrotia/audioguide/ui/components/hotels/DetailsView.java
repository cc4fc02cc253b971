/*
 * Fills a contact-details panel from a `Contact`: address, email, web site, phone numbers and
 * social-network handles, each in its own row. The constructor inflates the layout and looks up
 * every view. `setInfo` builds the display strings, makes visible each row that has content, and
 * shows the title if any row was filled. It then calls `applyAccessState`, which reads the
 * connection state and, for each link row, shows either its active text or its plain disabled copy
 * and dims or restores the icon. Rows and the title are only ever made visible, never hidden, so a
 * later call with less data leaves earlier rows showing.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.contact.Phone;

import app.hotels.filter.LinkSpan;
import app.state.AppState;

import java.util.Map;

public class DetailsView extends LinearLayout {

    /**
     * Made visible only when at least one detail row or social-network map was filled.
     */
    public TextView titleView;
    public TextView addressView;
    public LinearLayout addressLayout;
    /**
     * Each link-type row has a pair of texts: the active view and a disabled copy with the same
     * content; `applyAccessState` shows exactly one of each pair.
     */
    public TextView mailView, mailDisabledView;
    public LinearLayout mailLayout;
    /**
     * Set to alpha 0.2 when there is no usable connection and 1 when there is.
     */
    public ImageView mailImage;
    public TextView siteView, siteDisabledView;
    public ImageView siteImage;
    public LinearLayout siteLayout;
    /**
     * The phone row has no disabled twin, so its text stays visible whatever the connection state.
     */
    public TextView phoneView;
    public LinearLayout phoneLayout;

    public TextView facebookView, facebookDisabledView;
    public ImageView facebookImage;
    public LinearLayout facebookLayout;
    public TextView twitterView, twitterDisabledView;
    public ImageView twitterImage;
    public LinearLayout twitterLayout;
    public TextView vkView, vkDisabledView;
    public ImageView vkImage;
    public LinearLayout vkLayout;

    public TextView instagramView, instagramDisabledView;
    public ImageView instagramImage;
    public LinearLayout instagramLayout;
    public TextView okView, okDisabledView;
    public ImageView okImage;
    public LinearLayout okLayout;


/**
 * A null contact does nothing. `getPhones()` is iterated with no null check, so it must return a
 * collection.
 */
public void setInfo(Contact contact) {
        if (contact != null) {
            String phone = "";
            // Each number is followed by a space, e.g. "111 222 "; the trailing space is removed
            // by the trim at the display check below.
            for (Phone p : contact.getPhones()) {
                phone = phone + p.getNumber() + " ";
            }
            // Each address part is trimmed, and null or blank parts become "" so the join below
            // can test them with `isEmpty`.
            String street;
            if (contact.getStreet() != null && !contact.getStreet().trim().isEmpty()) {
                street = contact.getStreet().trim();
            } else {
                street = "";
            }
            String postCode;
            if (contact.getPostCode() != null && !contact.getPostCode().trim().isEmpty()) {
                postCode = contact.getPostCode().trim();
            } else {
                postCode = "";
            }
            String city;
            if (contact.getCity() != null && !contact.getCity().trim().isEmpty()) {
                city = contact.getCity().trim();
            } else {
                city = "";
            }

            // Address is built as "street, postcode city"
            String address = "";
            // A separator is added only when a later part follows, e.g. street "Main St", postcode
            // "AB1", city "Town" gives "Main St, AB1 Town", street and city alone give "Main St,
            // Town", and postcode and city alone give "AB1 Town".
            if (!street.isEmpty()) {
                address = address + street;
                if (!postCode.isEmpty() || !city.isEmpty()) {
                    address = address + ", ";
                }
            }
            if (!postCode.isEmpty()) {
                address = address + postCode;
                if (!city.isEmpty()) {
                    address = address + " ";
                }
            }
            if (!city.isEmpty()) {
                address = address + city;
            }

            String email = contact.getEmail();
            String web = contact.getWeb();

            Map<String, String> socialNetworks = contact.getSocialNetworks();

            boolean isFilled = false;
            // Each field is shown only if it is non-blank and its trimmed text is not the word
            // "null" in any case.
            if (address != null && !address.trim().isEmpty() && !address.trim().equalsIgnoreCase("null")) {
                addressView.setText(address.trim());
                addressLayout.setVisibility(View.VISIBLE);
                isFilled = true;
            }
            if (email != null && !email.trim().isEmpty() && !email.trim().equalsIgnoreCase("null")) {
                mailView.setText(email.trim());
                mailDisabledView.setText(email);
                mailLayout.setVisibility(View.VISIBLE);
                isFilled = true;
            }
            if (web != null && !web.trim().isEmpty() && !web.trim().equalsIgnoreCase("null")) {
                // The link span covers the whole trimmed text. `LinkMovementMethod` is what routes
                // taps to the span, so without it the link would not react.
                SpannableString ss = new SpannableString(web.trim());
                ss.setSpan(new LinkSpan(web), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                siteView.setText(ss, TextView.BufferType.SPANNABLE);
                siteDisabledView.setText(web.trim());
                siteView.setMovementMethod(LinkMovementMethod.getInstance());
                siteView.setLinksClickable(true);
                siteView.setTextColor(Color.WHITE);
                siteLayout.setVisibility(View.VISIBLE);
                isFilled = true;
            }
            if (phone != null && !phone.trim().isEmpty() && !phone.trim().equalsIgnoreCase("null")) {
                phoneView.setText(phone.trim());
                phoneLayout.setVisibility(View.VISIBLE);
                isFilled = true;
            }
            // A non-empty map counts as filled even when none of the five keys checked below is
            // present, which shows the title with no social-network row.
            if (socialNetworks != null && !socialNetworks.isEmpty()) {
                isFilled = true;
                if (socialNetworks.containsKey("facebook")) {
                    facebookView.setText(socialNetworks.get("facebook"));
                    facebookDisabledView.setText(socialNetworks.get("facebook"));
                    facebookLayout.setVisibility(View.VISIBLE);
                }
                if (socialNetworks.containsKey("twitter")) {
                    twitterView.setText(socialNetworks.get("twitter"));
                    twitterDisabledView.setText(socialNetworks.get("twitter"));
                    twitterLayout.setVisibility(View.VISIBLE);
                }
                if (socialNetworks.containsKey("vk")) {
                    vkView.setText(socialNetworks.get("vk"));
                    vkDisabledView.setText(socialNetworks.get("vk"));
                    vkLayout.setVisibility(View.VISIBLE);
                }

                if (socialNetworks.containsKey("instagram")) {
                    instagramView.setText(socialNetworks.get("instagram"));
                    instagramDisabledView.setText(socialNetworks.get("instagram"));
                    instagramLayout.setVisibility(View.VISIBLE);
                }
                if (socialNetworks.containsKey("ok")) {
                    okView.setText(socialNetworks.get("ok"));
                    okDisabledView.setText(socialNetworks.get("ok"));
                    okLayout.setVisibility(View.VISIBLE);
                }
            }

            if (isFilled) {
                titleView.setVisibility(View.VISIBLE);
            }

            // Runs after the rows are filled so each newly shown row gets the right active or
            // disabled text for the current connection.
            applyAccessState();
        }

    }

    public DetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflate the layout into this viewgroup.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_details_view, this);

        // Skips the view lookups in the layout editor preview, leaving all fields null there.
        if (isInEditMode()) {
            return;
        }

        titleView = (TextView)findViewById(R.id.detailTitle);

        addressView = (TextView)findViewById(R.id.detailAddress);
        addressLayout = (LinearLayout)findViewById(R.id.detailAddressLayout);

        mailView = (TextView)findViewById(R.id.detailMail);
        mailDisabledView = (TextView)findViewById(R.id.detailMailDisabled);
        mailLayout = (LinearLayout) findViewById(R.id.detailMailLayout);
        mailImage = (ImageView)findViewById(R.id.detailMailImage);

        siteView = (TextView)findViewById(R.id.detailSite);
        siteDisabledView = (TextView)findViewById(R.id.detailSiteDisabled);
        siteImage = (ImageView)findViewById(R.id.detailSiteImage);
        siteLayout = (LinearLayout)findViewById(R.id.detailSiteLayout);

        phoneView = (TextView)findViewById(R.id.detailPhone);
        phoneLayout = (LinearLayout)findViewById(R.id.detailPhoneLayout);


        facebookView = (TextView) findViewById(R.id.detailFacebook);
        facebookDisabledView = (TextView) findViewById(R.id.detailFacebookDisabled);
        facebookImage = (ImageView) findViewById(R.id.detailFacebookImage);
        facebookLayout = (LinearLayout) findViewById(R.id.detailFacebookLayout);
        twitterView = (TextView) findViewById(R.id.detailTwitter);
        twitterDisabledView = (TextView) findViewById(R.id.detailTwitterDisabled);
        twitterImage = (ImageView) findViewById(R.id.detailTwitterImage);
        twitterLayout = (LinearLayout) findViewById(R.id.detailTwitterLayout);
        vkView = (TextView) findViewById(R.id.detailVkontakte);
        vkDisabledView = (TextView) findViewById(R.id.detailVkontakteDisabled);
        vkImage = (ImageView) findViewById(R.id.detailVkontakteImage);
        vkLayout = (LinearLayout) findViewById(R.id.detailVkontakteLayout);

        instagramView = (TextView) findViewById(R.id.detailInstagram);
        instagramDisabledView = (TextView) findViewById(R.id.detailInstagramDisabled);
        instagramImage = (ImageView) findViewById(R.id.detailInstagramImage);
        instagramLayout = (LinearLayout) findViewById(R.id.detailInstagramLayout);
        okView = (TextView) findViewById(R.id.detailOk);
        okDisabledView = (TextView) findViewById(R.id.detailOkDisabled);
        okImage = (ImageView) findViewById(R.id.detailOkImage);
        okLayout = (LinearLayout) findViewById(R.id.detailOkLayout);

        // Address and phone have no disabled twins; making them selectable and long-clickable lets
        // the user copy the text.
        addressView.setTextIsSelectable(true);
        addressView.setFocusable(true);
        addressView.setLongClickable(true);

        phoneView.setTextIsSelectable(true);
        phoneView.setFocusable(true);
        phoneView.setLongClickable(true);

    }


    /**
     * Reads `AppState.isConnectionUsable()` once per call, so it must be called again for the
     * panel to follow a later change in connectivity. Only the texts and icons inside rows are
     * toggled, never the row layouts, so a row that `setInfo` left hidden stays hidden. Address
     * and phone are not affected.
     */
    public final void applyAccessState() {

        boolean isConnected = AppState.isConnectionUsable();

        // With no usable connection, icons are dimmed, active texts are removed from layout and
        // the disabled copies are shown.
        if (!isConnected) {
            mailImage.setAlpha(0.2f);
            siteImage.setAlpha(0.2f);
            siteImage.setAlpha(0.2f);
            facebookImage.setAlpha(0.2f);
            twitterImage.setAlpha(0.2f);
            vkImage.setAlpha(0.2f);
            instagramImage.setAlpha(0.2f);
            okImage.setAlpha(0.2f);

            mailView.setVisibility(TextView.GONE);
            siteView.setVisibility(TextView.GONE);
            twitterView.setVisibility(TextView.GONE);
            facebookView.setVisibility(TextView.GONE);
            vkView.setVisibility(TextView.GONE);
            instagramView.setVisibility(TextView.GONE);
            okView.setVisibility(TextView.GONE);

            mailDisabledView.setVisibility(TextView.VISIBLE);
            siteDisabledView.setVisibility(TextView.VISIBLE);
            twitterDisabledView.setVisibility(TextView.VISIBLE);
            facebookDisabledView.setVisibility(TextView.VISIBLE);
            vkDisabledView.setVisibility(TextView.VISIBLE);
            instagramDisabledView.setVisibility(TextView.VISIBLE);
            okDisabledView.setVisibility(TextView.VISIBLE);

        } else {
            // With a usable connection the same views are switched back: full-opacity icons,
            // active texts visible and disabled copies gone.
            mailImage.setAlpha(1f);
            siteImage.setAlpha(1f);
            facebookImage.setAlpha(1f);
            twitterImage.setAlpha(1f);
            vkImage.setAlpha(1f);
            instagramImage.setAlpha(1f);
            okImage.setAlpha(1f);

            mailView.setVisibility(TextView.VISIBLE);
            siteView.setVisibility(TextView.VISIBLE);
            twitterView.setVisibility(TextView.VISIBLE);
            facebookView.setVisibility(TextView.VISIBLE);
            vkView.setVisibility(TextView.VISIBLE);
            instagramView.setVisibility(TextView.VISIBLE);
            okView.setVisibility(TextView.VISIBLE);

            mailDisabledView.setVisibility(TextView.GONE);
            siteDisabledView.setVisibility(TextView.GONE);
            twitterDisabledView.setVisibility(TextView.GONE);
            facebookDisabledView.setVisibility(TextView.GONE);
            vkDisabledView.setVisibility(TextView.GONE);
            instagramDisabledView.setVisibility(TextView.GONE);
            okDisabledView.setVisibility(TextView.GONE);

        }

    }

}
