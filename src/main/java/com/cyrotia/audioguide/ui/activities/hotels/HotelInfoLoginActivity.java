/*
 * Signs a user in or registers them, either with email and password or through Facebook, Twitter
 * or Google, by posting an AuthForm to the auth service in background tasks started with
 * startTask, whose results all come back through onPostExecute keyed by a task id string. The
 * static registerMode flag, mirrored into AppData, picks the register or login form and also picks
 * the server path inside SocialLoginTask, and the static socialToken switches that task to the
 * social-network path. On success onPostExecute stores the returned token, user id and profile
 * fields in HotelInfoPreferences and the chat database, starts PullUserDataTask, may open the next
 * screen, then finishes. Google sign-in first tries a register and falls back to a login when the
 * server rejects it.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolderDelayed;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.BrowserActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.activities.chat.ChatUserInfo;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.mtg.model.hotel.AuthForm;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;

import java.io.File;

/**
 * Calls startTask, showToast, setupToolbar and hideServiceList, and uses the isCallEnabled and
 * serviceListFragment fields, none of which are declared here, so they are inherited. Every task
 * result, including the user-data pull, arrives in onPostExecute.
 */
public class HotelInfoLoginActivity extends TaskFragmentActivity {

    /**
     * Static, so it is shared by all instances and outlives a recreated activity. True while the
     * register form is shown. SocialLoginTask reads it on its background thread when choosing the
     * request path. onDestroy resets it to false.
     */
    public static boolean registerMode;

    public LinearLayout loginFormLayout;
    public LinearLayout firstNameLayout;
    public LinearLayout lastNameLayout;
    public LinearLayout profileNameLayout;
    public LinearLayout companyNameLayout;
    public LinearLayout secondTitleLayout;
    public LinearLayout enterTypeLayout;
    public LinearLayout facebookButtonLayout;
    public LinearLayout twitterButtonLayout;
    public LinearLayout googleButtonLayout;
    public CardView loginButtonCard;
    public CardView registerButtonCard;
    public LoginButton facebookLoginButton;
    public TwitterLoginButton twitterLoginButton;
    public EditText emailField;
    public EditText passwordField;
    public EditText firstNameField;
    public EditText lastNameField;
    public EditText companyNameField;
    public EditText profileNameField;
    public TextView titleText;
    public TextView forgotText;
    public CheckBox termsCheckBox;
    /**
     * True once the user has picked the email form from the chooser. When onCreate sees it true,
     * the social buttons are not wired and the form is shown straight away. It is carried across
     * recreation through the saved bundle.
     */
    public boolean guideFormToShow;
    public GoogleSignInClient googleSignInClient;
    public static String socialToken;
    /**
     * Read once from the launching intent. When it is true, a successful login only finishes this
     * activity instead of starting the start page or the main activity.
     */
    public boolean callBackAfterLogin;
    public CallbackManager facebookCallbackManager;

    public String email;
    public String firstName;
    public String lastName;
    public String companyName;
    public String profileName;
    /**
     * The first 8 characters of the Google account id. It is sent in the password slot of the
     * AuthForm for the Google register and login requests.
     */
    public String shortId;

    /**
     * Guards against double submission. It is set false when an email login or register task
     * starts and set back to true when any result other than PULL_USER_DATA arrives. While it is
     * false, onBackPressed does nothing, so the activity stays alive to receive the result.
     */
    public boolean canSubmit;

    public HotelInfoLoginActivity() {
        canSubmit = true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            callBackAfterLogin = extras.getBoolean("callBackAfterLogin", false);
        }
        // Both SDKs are initialised before setContentView because the layout contains their login
        // button widgets.
        FacebookSdk.sdkInitialize(this.getApplicationContext());

        // Initialize Twitter SDK
        Context context = this.getApplicationContext();
        Twitter.initialize(new TwitterConfig.Builder(context).build());

        setContentView(R.layout.activity_hotel_info_login);

        TextView secondTitleTextTV = findViewById(R.id.secondTitleTextTV);
        LinearLayout common_zone_sn = findViewById(R.id.common_zone_sn);
        enterTypeLayout = findViewById(R.id.enterTypeLL);
        loginFormLayout = findViewById(R.id.hotelInfoLoginLL);
        titleText = findViewById(R.id.titleText);
        firstNameLayout = findViewById(R.id.firstNameLL);
        lastNameLayout = findViewById(R.id.lastNameLL);
        profileNameLayout = findViewById(R.id.profileNameLL);
        companyNameLayout = findViewById(R.id.companyNameLL);
        secondTitleLayout = findViewById(R.id.secondTitleTextLL);
        firstNameField = findViewById(R.id.HotelInfoFirstNameEditText);
        lastNameField = findViewById(R.id.HotelInfoLastNameEditText);
        emailField = findViewById(R.id.HotelInfoEmailEditText);
        passwordField = findViewById(R.id.HotelInfoPassEditText);
        profileNameField = findViewById(R.id.HotelInfoProfileNameEditText);
        companyNameField = findViewById(R.id.HotelInfoCompanyNameEditText);
        loginButtonCard = findViewById(R.id.hotelInfoLoginButton);
        registerButtonCard = findViewById(R.id.hotelInfoRegisterConfirmButton);
        forgotText = findViewById(R.id.HotelInfoForgotText);
        LinearLayout termsLayout = findViewById(R.id.hotelInfoTermsLayout);
        termsCheckBox = findViewById(R.id.HotelInfoTermsCheckBox);
        twitterButtonLayout = findViewById(R.id.twButtonLL);
        facebookButtonLayout = findViewById(R.id.fbButtonLL);
        googleButtonLayout = findViewById(R.id.glButtonLL);
        // The Google row is hidden from the start. Its setup further down still runs, but nothing
        // in this class makes the row visible again.
        googleButtonLayout.setVisibility(View.GONE);
        LinearLayout guideLoginButtonLayout = findViewById(R.id.tgButtonLLLogin);
        LinearLayout guideRegisterButtonLayout = findViewById(R.id.tgButtonLLRegister);
        twitterLoginButton = findViewById(R.id.login_button_tw);
        facebookLoginButton = findViewById(R.id.login_button_fb);

        // Если горизонтальная ориентация
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape sizing is based on the screen height. In mode 0 the form is 1.1 × height
            // and each button row is 1.0 × height, so a height of 1080 px gives a 1188 px form and
            // 1080 px rows. Mode 1 only widens the form, and other modes keep the layout's own
            // widths.
            if (AGActionBarActivity.bottomBarLayoutMode == 0) {
                LinearLayout hotelInfoLoginLinearLayout = findViewById(R.id.hotelInfoLoginLL2);
                hotelInfoLoginLinearLayout.getLayoutParams().width = (int) (AGActionBarActivity.displayMetrics.heightPixels * 1.1f);
                facebookButtonLayout.getLayoutParams().width = (int) (AGActionBarActivity.displayMetrics.heightPixels * 1.0f);
                guideLoginButtonLayout.getLayoutParams().width = (int) (AGActionBarActivity.displayMetrics.heightPixels * 1.0f);
                guideRegisterButtonLayout.getLayoutParams().width = (int) (AGActionBarActivity.displayMetrics.heightPixels * 1.0f);
                googleButtonLayout.getLayoutParams().width = (int) (AGActionBarActivity.displayMetrics.heightPixels * 1.0f);
                twitterButtonLayout.getLayoutParams().width = (int) (AGActionBarActivity.displayMetrics.heightPixels * 1.0f);
            } else if (AGActionBarActivity.bottomBarLayoutMode == 1) {
                LinearLayout hotelInfoLoginLinearLayout = findViewById(R.id.hotelInfoLoginLL2);
                hotelInfoLoginLinearLayout.getLayoutParams().width = (int) (AGActionBarActivity.displayMetrics.heightPixels * 1.1f);
            }
        }
        emailField.setText(HotelInfoPreferences.getLogin());

        // Сброс главных флагов
        guideFormToShow = false;
        isCallEnabled = false;

        // Определение режима регистрации или входе в приложение
        boolean startWithLoginEnter = AppData.getInstance().isRegisterMode();
        // After recreation the views are newly inflated, so the form is always rebuilt, and the
        // email and chooser state are taken from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            updateFormForMode(startWithLoginEnter);
            emailField.setText(savedInstanceState.getString("loginKey", ""));
            guideFormToShow = savedInstanceState.getBoolean("isGuideFormToShow", false);
        } else {
            if (startWithLoginEnter) {
                updateFormForMode(true);
            }
        }

        if (savedInstanceState == null) {
            // The service list fragment is created only when a non-empty cache file exists or the
            // network is usable. Otherwise no fragment is added and calls stay disabled.
            File cacheFile = new File(AppState.getDataPath() + File.separator + "servicesCache.json");
            if ((cacheFile.exists() && cacheFile.length() != 0) || AppState.isConnectionUsable()) {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                // The fragment is retained across recreation and added under tag "777". On
                // restore, the branch below finds it by that tag and points its activity
                // back-reference at the new instance.
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                fragmentTransaction.commit();
            } else {
                isCallEnabled = false;
            }
        } else {
            // If no fragment was added, the lookup returns null and the exception from setting its
            // field is swallowed. serviceListFragment is then left null, which onBackPressed
            // checks for.
            try {
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception ignored) {}
        }

        // Runs after updateFormForMode, so it overrides that method's toolbar text. In login mode
        // the title ends up as caption_3, not caption_2.
        if (registerMode) {
            setupToolbar(getResources().getString(R.string.hotel_info_register_caption_2));
        } else {
            setupToolbar(getResources().getString(R.string.hotel_info_login_caption_3));
        }

        TextView motorolaText = findViewById(R.id.choose_login_type);

        // Listens for the local broadcast that the Twitter success callback sends. It is
        // registered whatever guideFormToShow is, and onDestroy unregisters it before calling
        // super.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("custom-event-name"));

        // The social sign-in wiring only happens while the chooser is on screen. If the email form
        // was already chosen, the else branch hides the chooser and shows the form instead.
        if(!guideFormToShow) {
            facebookButtonLayout.setBackgroundColor(Color.rgb(0,191,255));
            // The SDK's own button is shrunk to 1×1 and made invisible. The coloured row in front
            // of it is what the user taps, and tryToLoginViaFB fires the hidden button with
            // callOnClick.
            facebookLoginButton.getLayoutParams().height = 1;
            facebookLoginButton.getLayoutParams().width = 1;
            facebookLoginButton.setVisibility(android.view.View.INVISIBLE);
            facebookLoginButton.setPermissions("email", "public_profile");
            // onActivityResult forwards every request code other than 1 and 140 to this manager,
            // and the manager hands Facebook results to LoginCallbackHandler.
            facebookCallbackManager = CallbackManager.Factory.create();
            LoginButton loginButton = facebookLoginButton;
            LoginCallbackHandler callbackHandler = new LoginCallbackHandler(this);
            // Register the login callback with the button's callback manager
            loginButton.registerCallback(facebookCallbackManager, callbackHandler);

            twitterButtonLayout.setBackgroundColor(Color.rgb(30,144,255));
            twitterLoginButton.getLayoutParams().height = 1;
            twitterLoginButton.getLayoutParams().width = 1;
            twitterLoginButton.setVisibility(android.view.View.INVISIBLE);
            twitterLoginButton.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    // Cleared first. tokenReceiver sets it again from the broadcast extra.
                    socialToken = null;
                    try {
                        // The token and secret are joined with "@@@", so "abc" and "xyz" become
                        // "abc@@@xyz". tokenReceiver only sends the request when this separator is
                        // present.
                        String dataToTransfer = result.data.getAuthToken().token + "@@@" + result.data.getAuthToken().secret;
                        // Extract token and pass into Intent
                        Intent intent = new Intent("custom-event-name");
                        intent.putExtra("combinedTokenL", dataToTransfer);
                        LocalBroadcastManager.getInstance(HotelInfoLoginActivity.this).sendBroadcast(intent);
                    } catch (Exception e) {
                        socialToken = null;
                        showToast(getString(R.string.login_via_network_error));
                    }
                }

                @Override
                public void failure(TwitterException exception) {
                    socialToken = null;
                    // A failure whose message contains "canceled" is treated as a user cancel and
                    // shows no toast.
                    if(!exception.getMessage().contains("canceled")) {
                        showToast(HotelInfoLoginActivity.this.getString(R.string.login_via_network_error));
                    }
                }
            });

            // Asks for email and profile, because onActivityResult rejects an account that has no
            // given name, family name or email.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .build();

            // Build a GoogleSignInClient with the options specified by signInOptions.
            googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
            googleButtonLayout.setBackgroundColor(Color.rgb(65,105,225));

                // Text is shrunk on narrow screens. The threshold is 360 dp converted to pixels:
                // with density 2.0 that is 720 px, so a 700 px wide screen in mode 0 sets every
                // chooser label to 14 sp.
                int screenWidth = AGActionBarActivity.displayMetrics.widthPixels;
                float displayMetricsDensity = AGActionBarActivity.displayMetrics.density;
                int criterionScreenWidth = (int) (360 * displayMetricsDensity);
                if(AGActionBarActivity.bottomBarLayoutMode == 0 && screenWidth < criterionScreenWidth){
                    TextView choice_fb = findViewById(R.id.choice_fb);
                    choice_fb.setTextSize(14.0F);

                    TextView choice_gl = findViewById(R.id.choice_gl);
                    choice_gl.setTextSize(14.0F);

                    TextView choice_guide_login = findViewById(R.id.choice_guide_login);
                    choice_guide_login.setTextSize(14.0F);

                    TextView choice_guide_register = findViewById(R.id.choice_guide_register);
                    choice_guide_register.setTextSize(14.0F);

                    TextView choice_tw = findViewById(R.id.choice_tw);
                    choice_tw.setTextSize(14.0F);

                    motorolaText.setTextSize(14.0F);

                    TextView choose_login_type_sn = findViewById(R.id.choose_login_type_sn);
                    choose_login_type_sn.setTextSize(14.0F);
                }

        } else {
            // Set visible views
            enterTypeLayout.setVisibility(View.GONE);
            loginFormLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onDestroy() {
        // The receiver is unregistered before super. After that the register flag is cleared in
        // both AppData and the static field, and this page is recorded as the last page id.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        super.onDestroy();
        AppData.getInstance().setRegisterMode(false);
        registerMode = false;
        AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoLoginActivity");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the static registerMode into AppData next to the bundle values for the email text
        // and the chooser state.
        AppData.getInstance().setRegisterMode(registerMode);
        outState.putString("loginKey", emailField.getText().toString());
        outState.putBoolean("isGuideFormToShow", guideFormToShow);
    }

    @Override
    public final void onBackPressed() {
        // Back first closes a visible service list. Only when no list is showing does the
        // canSubmit check apply, which swallows back while a login or register request is in
        // flight.
        boolean toDrawerFragmentPressed = false;
        FrameLayout fl = findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null) {
            if (serviceListFragment.getView().getVisibility() == View.VISIBLE) {
                if (fl != null) {
                    toDrawerFragmentPressed = true;
                }
            }
        }
        if (toDrawerFragmentPressed) {
            hideServiceList();
            return;
        }
        if (!canSubmit) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Runs on every start, so the register fields always show the names last stored in
        // HotelInfoPreferences by a registration or a social login.
        profileNameField.setText(HotelInfoPreferences.getProfileName());
        firstNameField.setText(HotelInfoPreferences.getFirstName());
        lastNameField.setText(HotelInfoPreferences.getLastName());
        companyNameField.setText(HotelInfoPreferences.getCompanyName());
    }

    public void onForgetPressed(View view) {
        Intent forgotPasswordIntent = new Intent(this, HotelInfoForgotPasswordActivity.class);
        startActivity(forgotPasswordIntent);
    }

    public void onTermsPressed(View view) {
        Intent browserIntent = new Intent(this, BrowserActivity.class);
        startActivity(browserIntent);
    }

    /**
     * A null field or empty text counts as not filled. Whitespace such as " " counts as filled.
     */
    public final boolean isFieldFilled(EditText editText) {
        return editText != null && !editText.getText().toString().isEmpty();
    }

    /**
     * true builds the register form (name, profile and company fields plus the register button);
     * false builds the login form (login button and forgot-password link). Only the static
     * registerMode is set here, not AppData, and that static value later steers the path in
     * SocialLoginTask.
     */
    public final void updateFormForMode(boolean login) {
        registerMode = login;

        String title;
        if (login) {
            title = getString(R.string.hotel_info_login_greeting_1);
            titleText.setText(title);
            firstNameLayout.setVisibility(View.VISIBLE);
            lastNameLayout.setVisibility(View.VISIBLE);
            profileNameLayout.setVisibility(View.VISIBLE);
            companyNameLayout.setVisibility(View.VISIBLE);
            loginButtonCard.setVisibility(View.GONE);
            registerButtonCard.setVisibility(View.VISIBLE);
            forgotText.setVisibility(View.GONE);
            secondTitleLayout.setVisibility(View.GONE);
            setupToolbar(getResources().getString(R.string.hotel_info_register_caption_2));
        } else {
            title = getString(R.string.hotel_info_login_greeting_2);
            titleText.setText(title);
            firstNameLayout.setVisibility(View.GONE);
            lastNameLayout.setVisibility(View.GONE);
            profileNameLayout.setVisibility(View.GONE);
            companyNameLayout.setVisibility(View.GONE);
            loginButtonCard.setVisibility(View.VISIBLE);
            registerButtonCard.setVisibility(View.GONE);
            forgotText.setVisibility(View.VISIBLE);
            secondTitleLayout.setVisibility(View.VISIBLE);
            setupToolbar(getResources().getString(R.string.hotel_info_login_caption_2));
        }
    }

    public void tryToLoginViaFB(View view) {
        email = null;
        firstName = null;
        lastName = null;
        shortId = null;
        socialToken = null;
        // The terms box must be ticked. The row is dimmed to 0.5 as a pending sign, and
        // LoginCallbackHandler or onActivityResult restores it to 1.0.
        if (termsCheckBox.isChecked()) {
            facebookButtonLayout.setAlpha(0.5f);
            AccessToken token = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = token != null && !token.isExpired();
            // A current, unexpired Facebook token skips the SDK dialog. The AuthForm carries only
            // the provider and token, and because socialToken is now set, SocialLoginTask posts to
            // "/delayedLoginViaSN2".
            if (isLoggedIn) {
                socialToken = token.getToken();
                AuthForm myForm = new AuthForm(null, null, null, "facebook", socialToken);
                startTask(new SocialLoginTask(), myForm, "LOGIN_FB");
            } else {
                if (AppState.isConnectionUsable()) {
                    // Register mode is cleared before any social sign-in, so onPostExecute takes
                    // the login branch that stores the returned token and user id.
                    AppData.getInstance().setRegisterMode(false);
                    registerMode = false;
                    // Opens the Facebook SDK flow. Its result comes back through onActivityResult
                    // and the callback manager to LoginCallbackHandler.
                    facebookLoginButton.callOnClick();
                } else {
                    showToast(getString(R.string.network_unavailable));
                    facebookButtonLayout.setAlpha(1.0f);
                }
            }
        } else {
            showToast(getString(R.string.hotel_info_terms_agree));
        }
    }

    public void tryToLoginViaTW(View view) {
        email = null;
        firstName = null;
        lastName = null;
        shortId = null;
        socialToken = null;
        if (termsCheckBox.isChecked()) {
            twitterButtonLayout.setAlpha(0.5f);
            if (AppState.isConnectionUsable()) {
                AppData.getInstance().setRegisterMode(false);
                registerMode = false;
                // Opens the Twitter flow. onActivityResult passes request code 140 to this button,
                // and success ends in tokenReceiver through the local broadcast.
                twitterLoginButton.callOnClick();
            } else {
                showToast(getString(R.string.network_unavailable));
                twitterButtonLayout.setAlpha(1.0f);
            }
        } else {
            showToast(getString(R.string.hotel_info_terms_agree));
        }
    }

    public void tryToLoginViaGoogle(View view) {
        email = null;
        firstName = null;
        lastName = null;
        shortId = null;
        socialToken = null;
        if (termsCheckBox.isChecked()) {
            googleButtonLayout.setAlpha(0.5f);
            if (AppState.isConnectionUsable()) {
                AppData.getInstance().setRegisterMode(false);
                registerMode = false;
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // Request code 1 is the value onActivityResult matches to handle the Google
                // account result.
                startActivityForResult(signInIntent, 1);
            } else {
                showToast(getString(R.string.network_unavailable));
                googleButtonLayout.setAlpha(1.0f);
            }
        } else {
            showToast(getString(R.string.hotel_info_terms_agree));
        }
    }

    /**
     * Returns to the social chooser with the login-mode form hidden behind it, and clears register
     * mode everywhere.
     */
    public void cancel(View v) {
        AppData.getInstance().setRegisterMode(false);
        registerMode = false;
        guideFormToShow = false;
        enterTypeLayout.setVisibility(View.VISIBLE);
        loginFormLayout.setVisibility(View.GONE);
        updateFormForMode(false);
        setupToolbar(getResources().getString(R.string.hotel_info_login_caption_3));
    }

    /**
     * Like the social buttons, choosing a form requires the terms box to be ticked first.
     */
    public void choiceGuideLogin(View v) {
        if (termsCheckBox.isChecked()) {
            AppData.getInstance().setRegisterMode(false);
            registerMode = false;
            guideFormToShow = true;
            // Set visible views
            enterTypeLayout.setVisibility(View.GONE);
            loginFormLayout.setVisibility(View.VISIBLE);
            updateFormForMode(false);
        } else {
            showToast(getString(R.string.hotel_info_terms_agree));
        }
    }

    /**
     * Sets register mode in both AppData and the static field before building the form, so
     * SocialLoginTask later posts to "/delayedRegister".
     */
    public void choiceGuideRegister(View v) {
        if (termsCheckBox.isChecked()) {
            AppData.getInstance().setRegisterMode(true);
            registerMode = true;
            guideFormToShow = true;
            // Set visible views
            enterTypeLayout.setVisibility(View.GONE);
            loginFormLayout.setVisibility(View.VISIBLE);
            updateFormForMode(true);
        } else {
            showToast(getString(R.string.hotel_info_terms_agree));
        }
    }

    public void onLoginPressed(View view) {
        email = null;
        firstName = null;
        lastName = null;
        shortId = null;
        socialToken = null;
        if (AppState.isConnectionUsable()) {
            String message;
            // Checks run in order — connection, email, password — and the first failure becomes
            // the toast. The terms box is not checked on this path.
            if (!isFieldFilled(emailField)) {
                message = getString(R.string.hotel_info_login_not_empty);
            } else {
                if (!isFieldFilled(passwordField)) {
                    message = getString(R.string.hotel_info_pass_not_empty);
                } else {
                    email = emailField.getText().toString();
                    String password = passwordField.getText().toString();

                    // The fields are read before the guard, but nothing is sent while a previous
                    // request is still pending.
                    if (!canSubmit)
                        return;

                    // socialToken is null and registerMode is false in the login form, so
                    // SocialLoginTask posts this two-field form to "/delayedLogin".
                    AuthForm myForm = new AuthForm(email, password);
                    canSubmit = false;
                    startTask(new SocialLoginTask(), myForm, "LOGIN");
                    return;
                }
            }
            showToast(message);
            return;
        }
        showToast(getString(R.string.network_unavailable));
    }

    public void onRegisterConfirmPressed(View view) {
        email = null;
        firstName = null;
        lastName = null;
        shortId = null;
        companyName = null;
        profileName = null;
        socialToken = null;
        if (AppState.isConnectionUsable()) {
            String message;
            // Checks run in order — email present, email valid, password present, password length,
            // terms ticked — and the first failure becomes the toast.
            if (!isFieldFilled(emailField)) {
                message = getString(R.string.hotel_info_email_not_empty);
            } else if (emailField != null && !isValidEmail(emailField.getText().toString())) {
                message = getString(R.string.hotel_info_email_not_valid);
            } else if (!isFieldFilled(passwordField)) {
                message = getString(R.string.hotel_info_pass_not_empty);
            } else if (passwordField != null && !passwordField.getText().toString().matches(".{3,}")) {
                message = getString(R.string.hotel_info_pass_too_short);
            } else if (!termsCheckBox.isChecked()) {
                message = getString(R.string.hotel_info_terms_agree);
            } else {
                String enteredEmail = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // Names may be empty strings. They are sent and, after success, stored exactly as
                // typed.
                String enteredFirstName = firstNameField.getText().toString();
                String enteredLastName = lastNameField.getText().toString();
                String enteredProfileName = profileNameField.getText().toString();
                String enteredCompanyName = companyNameField.getText().toString();

                if (!canSubmit)
                    return;

                // Copied into fields because onPostExecute reads them on success to update the
                // preferences and the chat user.
                firstName = enteredFirstName;
                lastName = enteredLastName;
                email = enteredEmail;
                companyName = enteredCompanyName;
                profileName = enteredProfileName;
                AuthForm myForm = new AuthForm(email, password, firstName, lastName);
                myForm.setCompanyName(companyName);
                myForm.setNickName(profileName);
                canSubmit = false;
                startTask(new SocialLoginTask(), myForm, "REGISTER");
                return;
            }
            showToast(message);
            return;
        }
        showToast(getString(R.string.network_unavailable));
    }

    public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Accepts only a non-empty value that contains the "@@@" separator. It is sent with
            // provider "twitter" and, because socialToken is set, goes to the social path.
            socialToken = intent.getStringExtra("combinedTokenL");
            if (socialToken != null && !socialToken.isEmpty() && socialToken.contains("@@@")) {
                // send token to server
                AuthForm myForm = new AuthForm(null, null, null, "twitter", socialToken);
                startTask(new SocialLoginTask(), myForm, "LOGIN_TW");
            } else {
                showToast(getString(R.string.login_via_network_error));
            }
        }
    };

    @Override
    public final void onPostExecute(Object responseObj, String taskId) {
        ResponseHolder responseHolder = (ResponseHolder) responseObj;
        // Results of the user-data pull are ignored completely and do not even reset canSubmit.
        // Outcomes by response: empty code gives a server error; null code with a body is success;
        // null code with no body is a server error; code "500" is a server error; any other code
        // means "user exists" in register mode, a Google login retry for REGISTER_GOOGLE, or wrong
        // credentials otherwise; no holder at all gives "no response".
        if (!taskId.equals("PULL_USER_DATA")) {
            canSubmit = true;
            String message = null;
            if (responseHolder != null && responseHolder.getResponseCode() != null && responseHolder.getResponseCode().isEmpty()) {
                message = getString(R.string.internal_server_error);
            } else if (responseHolder != null) {
                if (responseHolder.getResponseCode() == null) {
                    if (responseHolder.getResponse() != null) {
                        try {
                            // Only the email and password flows set email, so social logins store
                            // their login later from the server's email.
                            if (email != null) {
                                HotelInfoPreferences.storeLogin(email);
                            }
                            // A registration stores only the names typed into the form, and only
                            // this class's fields. The token, user id and social-user values are
                            // stored only in the login branch below, which Google registration
                            // also takes because it runs with registerMode false.
                            if (registerMode) {
                                // The chat database is opened only when its file already exists.
                                // Otherwise the names are written to the preferences only.
                                File chatDbFile = new File(AppState.getDataPath() + File.separator + "chatdb.sqlite");
                                ChatDB chatDB = null;
                                if (chatDbFile.exists()) {
                                    chatDB = ChatDB.getInstance();
                                }
                                if (firstName != null) {
                                    HotelInfoPreferences.storeFirstName(firstName);
                                    if (chatDB != null) {
                                        // Each field fetches the chat user again in its own try
                                        // block, so a failure on one field does not stop the
                                        // others from being updated.
                                        try {
                                            ChatUserInfo user = chatDB.getChatUserById(null);
                                            if (user != null) {
                                                chatDB.changeUserFirstname(user.id, firstName);
                                            }
                                        } catch (Exception e) {
                                            Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
                                        }
                                    }
                                }
                                if (lastName != null) {
                                    HotelInfoPreferences.storeLastName(lastName);
                                    if (chatDB != null) {
                                        try {
                                            ChatUserInfo user = chatDB.getChatUserById(null);
                                            if (user != null) {
                                                chatDB.changeUserLastname(user.id, lastName);
                                            }
                                        } catch (Exception e) {
                                            Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
                                        }
                                    }
                                }
                                if (companyName != null) {
                                    HotelInfoPreferences.storeCompanyName(companyName);
                                    if (chatDB != null) {
                                        try {
                                            ChatUserInfo user = chatDB.getChatUserById(null);
                                            if (user != null) {
                                                chatDB.changeUserCompany(user.id, companyName);
                                            }
                                        } catch (Exception e) {
                                            Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
                                        }
                                    }
                                }
                                if (profileName != null) {
                                    HotelInfoPreferences.storeProfileName(profileName);
                                    if (chatDbFile.exists()) {
                                        try {
                                            ChatUserInfo user = chatDB.getChatUserById(null);
                                            if (user != null) {
                                                chatDB.changeUserNickname(user.id, profileName);
                                            }
                                        } catch (Exception e) {
                                            Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
                                        }
                                    }
                                }
                            } else {
                                // An empty or null token or user id is not stored, so the
                                // previously stored value stays.
                                if (((TokenHolderDelayed) responseHolder.getResponse()).getToken() != null && !((TokenHolderDelayed) responseHolder.getResponse()).getToken().isEmpty()) {
                                    HotelInfoPreferences.storeToken(((TokenHolderDelayed) responseHolder.getResponse()).getToken());
                                }

                                if (((TokenHolderDelayed) responseHolder.getResponse()).getUserId() != null && !((TokenHolderDelayed) responseHolder.getResponse()).getUserId().isEmpty()) {
                                    HotelInfoPreferences.storeUserId(((TokenHolderDelayed) responseHolder.getResponse()).getUserId());
                                    try {
                                        // Once a user id is known, a worker is queued through
                                        // FirebaseService. Any failure to queue it is ignored.
                                        FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
                                    } catch (Exception e) {
                                        e.toString();
                                    }
                                }

                                // Stored without a null check, unlike the fields around it.
                                HotelInfoPreferences.storeSnUser(((TokenHolderDelayed) responseHolder.getResponse()).getSnUser());

                                File chatDbFile = new File(AppState.getDataPath() + File.separator + "chatdb.sqlite");
                                ChatDB chatDB = null;
                                if (chatDbFile.exists()) {
                                    chatDB = ChatDB.getInstance();
                                }

                                if (((TokenHolderDelayed) responseHolder.getResponse()).getFirstName() != null) {
                                    HotelInfoPreferences.storeFirstName(((TokenHolderDelayed) responseHolder.getResponse()).getFirstName());
                                    if (chatDB != null) {
                                        try {
                                            ChatUserInfo user = chatDB.getChatUserById(null);
                                            if (user != null) {
                                                chatDB.changeUserFirstname(user.id, ((TokenHolderDelayed) responseHolder.getResponse()).getFirstName());
                                            }
                                        } catch (Exception e) {
                                            Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
                                        }
                                    }
                                }
                                if (((TokenHolderDelayed) responseHolder.getResponse()).getLastName() != null) {
                                    HotelInfoPreferences.storeLastName(((TokenHolderDelayed) responseHolder.getResponse()).getLastName());
                                    if (chatDB != null) {
                                        try {
                                            ChatUserInfo user = chatDB.getChatUserById(null);
                                            if (user != null) {
                                                chatDB.changeUserLastname(user.id, ((TokenHolderDelayed) responseHolder.getResponse()).getLastName());
                                            }
                                        } catch (Exception e) {
                                            Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
                                        }
                                    }
                                }

                                if (((TokenHolderDelayed) responseHolder.getResponse()).getProfileName() != null) {
                                    HotelInfoPreferences.storeProfileName(((TokenHolderDelayed) responseHolder.getResponse()).getProfileName());
                                    if (chatDbFile.exists()) {
                                        try {
                                            ChatUserInfo user = chatDB.getChatUserById(null);
                                            if (user != null) {
                                                chatDB.changeUserNickname(user.id, ((TokenHolderDelayed) responseHolder.getResponse()).getProfileName());
                                            }
                                        } catch (Exception e) {
                                            Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
                                        }
                                    }
                                }
                                if (((TokenHolderDelayed) responseHolder.getResponse()).getCompanyName() != null) {
                                    HotelInfoPreferences.storeCompanyName(((TokenHolderDelayed) responseHolder.getResponse()).getCompanyName());
                                    if (chatDB != null) {
                                        try {
                                            ChatUserInfo user = chatDB.getChatUserById(null);
                                            if (user != null) {
                                                chatDB.changeUserCompany(user.id, ((TokenHolderDelayed) responseHolder.getResponse()).getCompanyName());
                                            }
                                        } catch (Exception e) {
                                            Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
                                        }
                                    }
                                }

                                // The server's email becomes the login only for social logins,
                                // when socialToken is set. An empty email is replaced with
                                // "email_not_available"; for example, a Twitter account with no
                                // email stores that text.
                                String emailCopy = ((TokenHolderDelayed) responseHolder.getResponse()).getEmail();
                                if (socialToken != null && emailCopy != null) {
                                    if (emailCopy.isEmpty()) {
                                        emailCopy = "email_not_available";
                                    }
                                    HotelInfoPreferences.storeLogin(emailCopy);
                                }

                                // commit writes synchronously, so the flag is saved before this
                                // activity finishes.
                                AppPreferences.instance.prefs.edit().putBoolean("show_info_after_login", true).commit();
                            }

                            UserDb.getInstance(null);

                            String successMessage;
                            // The Google flow runs with registerMode false, so its taskId is
                            // checked too: a successful REGISTER_GOOGLE shows the registration
                            // message, and a successful LOGIN_GOOGLE fallback shows the login
                            // message.
                            if (!registerMode && !taskId.equals("REGISTER_GOOGLE")) {
                                successMessage = getString(R.string.login_success);
                            } else {
                                successMessage = getString(R.string.registering_success);
                            }
                            showToast(successMessage);

                            // Start updating user data
                            PullUserDataTask pullUserDataTask = new PullUserDataTask();
                            // onPostExecute ignores this task's result. The task uses the
                            // application context, so it does not depend on this activity, which
                            // finishes immediately afterwards.
                            startTask(pullUserDataTask, new String(""), "PULL_USER_DATA");

                            if (!callBackAfterLogin) {
                                Intent intent;
                                // With no destination chosen yet the start page opens, otherwise
                                // the main activity class does. NEW_TASK with CLEAR_TOP brings
                                // that screen to the front over the existing stack.
                                if (AppPreferences.instance.getDestinationIdOrNull() == null) {
                                    intent = new Intent(this, HotelInfoStartPageActivity.class);
                                } else {
                                    intent = new Intent(this, AGApplication.mainActivityClass);
                                }

                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }

                            AppPreferences.instance.prefs.edit().putBoolean("partners_list_updated", false).commit();

                            finish();
                            return;
                        } catch (Exception e) {
                            Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
                        }
                    }
                    message = getString(R.string.internal_server_error);
                } else if (responseHolder.getResponseCode().equals("500")) {
                    message = getString(R.string.internal_server_error);
                } else {
                    if (registerMode) {
                        message = getString(R.string.such_user_exist);
                    } else {
                        // A Google registration the server rejected with a non-500 code is retried
                        // as a login with the same form. If that login is also rejected, this
                        // branch shows wrong credentials, because the taskId is now LOGIN_GOOGLE.
                        if (taskId.equals("REGISTER_GOOGLE")) {
                            AuthForm myForm = new AuthForm(email, shortId, firstName, lastName);
                            startTask(new DelayedLoginTask(), myForm, "LOGIN_GOOGLE");
                            return;
                        }
                        message = getString(R.string.hotel_info_incorrect);
                    }
                }
            } else {
                message = getString(R.string.no_response);
            }
            showToast(message);
        }
    }

    private boolean isValidEmail(String email) {
        String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return email != null && email.toLowerCase().matches(EMAIL_REGEX);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == 1) {
            googleButtonLayout.setAlpha(1.0f);
            // getResult throws ApiException when sign-in failed or was cancelled, and the catch
            // below turns that into the network-error toast.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    String firstName = account.getGivenName();
                    String familyName = account.getFamilyName();
                    String email = account.getEmail();
                    String longId = account.getId();
                    // All four account values must be present and non-empty; otherwise the
                    // network-error toast is shown and nothing is sent.
                    if (firstName != null && familyName != null && email != null && longId != null && !firstName.isEmpty() && !familyName.isEmpty() && !email.isEmpty() && !longId.isEmpty()) {
                        this.firstName = firstName;
                        lastName = familyName;
                        this.email = email;
                        // Keeps the first 8 characters, so an id of "123456789012" gives
                        // "12345678".
                        shortId = account.getId().substring(0, 8);
                        socialToken = null;
                        AuthForm myForm = new AuthForm(this.email, shortId, this.firstName, lastName);
                        // DelayedRegisterTask always posts to "/delayedRegister" whatever
                        // registerMode is. The REGISTER_GOOGLE id lets onPostExecute fall back to
                        // a login.
                        startTask(new DelayedRegisterTask(), myForm, "REGISTER_GOOGLE");
                        return;
                    }
                }
                showToast(getString(R.string.login_via_network_error));
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
                showToast(getString(R.string.login_via_network_error));
            }
        } else if (requestCode == 140) {
            twitterButtonLayout.setAlpha(1.0f);
            // Hand the result to the Twitter auth client of the button
            twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        } else {
            facebookButtonLayout.setAlpha(1.0f);
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            Logger2.debug("HotelInfoLoginActivity", "onActivityResult: facebook result code:" + resultCode);
        }
    }

    /**
     * Chooses the path when it runs on the background thread: "/delayedRegister" when registerMode
     * is true, otherwise "/delayedLogin", and "/delayedLoginViaSN2" overrides both whenever
     * socialToken is non-null. The stored token is set on the helper before the request, and
     * param[0] is the AuthForm, whose response is read as a TokenHolderDelayed.
     */
    public static final class SocialLoginTask extends AGAsyncTask {

        @Override
        public final Object doInBackground(Object[] param) {
            String path = "";
            if (registerMode) {
                path = "/delayedRegister";
            } else {
                path = "/delayedLogin";
            }
            if (socialToken != null) {
                path = "/delayedLoginViaSN2";
            }
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            return HttpRequestHelper.sendHttpRequest("https://service.example/rest/auth" + path, param[0], TokenHolderDelayed.class);
        }
    }

    /**
     * Unlike SocialLoginTask, this task ignores the static flags and always registers.
     */
    public static final class DelayedRegisterTask extends AGAsyncTask {

        @Override
        public final Object doInBackground(Object[] param) {
            String path = "/delayedRegister";
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            return HttpRequestHelper.sendHttpRequest("https://service.example/rest/auth" + path, param[0], TokenHolderDelayed.class);
        }
    }

    /**
     * Used only by the Google fallback, and always posts to the login path regardless of the
     * static flags.
     */
    public static final class DelayedLoginTask extends AGAsyncTask {

        @Override
        public final Object doInBackground(Object[] param) {
            String path = "/delayedLogin";
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            return HttpRequestHelper.sendHttpRequest("https://service.example/rest/auth" + path, param[0], TokenHolderDelayed.class);
        }
    }

    /**
     * Runs a one-shot push and pull on UserDb with the application context and logs any failure.
     * It always returns new ResponseHolder(""), which onPostExecute discards by task id.
     */
    public static final class PullUserDataTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] param) {
            try {
                Context context = AGApplication.instance.getApplicationContext();
                if (UserDb.getInstance(context) != null) {
                    UserDb.getInstance(context).tryOneShotPushPullViaRest();
                }
            } catch (Exception e) {
                Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
            }
            return new ResponseHolder("");
        }
    }
}
