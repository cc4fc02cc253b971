/*
 * Runs a Wi-Fi access screen for the audio guide. Tab buttons set currentTab, and refresh() shows
 * only the panel for that tab, plus a hotel panel when hotel Wi-Fi data is loaded, filling it from
 * the activity fields and WifiService's static state. Server calls are built as SyncJobs tagged
 * with a WifiRequest id and submitted through SyncRequests; their results arrive on the
 * main-looper handler, which branches on that id, updates fields and often chains the next request
 * or switches tab. SMS identification moves idStep from OPTIONS to FILLUP to CONFIRM, and a
 * confirmed identification triggers a user reload that re-enters the same handler. A tools tab
 * edits, formats, loads and saves scenario JSON through document pickers answered in
 * onActivityResult, and can start a one-step connection test through WifiService, while a
 * broadcast receiver registered in onCreate/onResume and removed in onPause redraws the network
 * list on WifiService broadcasts.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoLoginActivity;
import com.cyrotia.model.Business;
import com.cyrotia.model.DataBox;
import com.cyrotia.model.ObjBox;
import com.cyrotia.model.ObjGr;
import com.cyrotia.model.ObjRq;
import com.cyrotia.model.SPoi;
import com.cyrotia.model.data.Rcond;
import com.cyrotia.model.data.Rlist;
import com.cyrotia.model.user.User;
import com.cyrotia.model.user.UserAct;
import com.cyrotia.model.user.UserIdentification;
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.contact.Wifi;

import app.callbacks.WifiListAdapter;
import app.callbacks.WifiTicketAdapter;
import app.objects.HttpWorker;
import app.objects.ObjectDatabase;
import app.objects.SyncJob;
import app.objects.SyncRequests;
import app.objects.SyncResponseHandler;
import app.objects.SyncTask;
import app.settings.AppPreferences;
import logging.LogListener;
import tools.StreamReader;
import wifi.ScanState;
import wifi.WifiService;
import wifimodel.InetConnection;
import wifimodel.Provider2;
import wifimodel.ScenarioStep;
import wifimodel.WiTicket;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiActivity  extends AGActionBarActivity {
    public static final int DEFAULT_CODE = 0;
    /**
     * Cached UTF-8 byte-order mark as a String, built the first time a file is inserted and reused
     * afterwards to strip it from the inserted text.
     */
    public String utf8Bom = null;
    /**
     * All debug output of this screen goes to logcat under one tag, so filtering on that tag
     * follows requests, handler branches and tab switches.
     */
    public static void log(String s) {
        Log.d("WFACTW", s);
    }
    // ------------- Constants
    public enum WifiRequest {
        /**
         * Each id is passed to SyncRequests as the job's response code and comes back as
         * Message.what in the handler; the ids must stay distinct or two replies would take the
         * same branch.
         */
        GETUSER(1), GETIDOPTIONS(2), VALIDATESMS(3), CONFIRMSMS(4), GETHOTEL(5), GETWITICKET(6), STOREWIFIAGREE(7);
        public final int id;
        WifiRequest(int id) {
            this.id = id;
        }
    }
    /**
     * SMS identification steps: OPTIONS while options are requested, FILLUP while the phone number
     * is typed, CONFIRM while the received code is typed; the send button reads idStep to decide
     * which request to build.
     */
    public enum WifiIdentStep { OPTIONS, FILLUP, CONFIRM }
    /**
     * refresh compares currentTab with each panel's value, so at most one tab panel is visible at
     * a time and NONE hides them all.
     */
    public enum WifiTab { NONE, LOGIN, IDOPTIONS, IDFORM, GETTICKETS, TICKETS, USER, WIFINETS, PROVIDERS, TOOLS, OPTIONS }
    /**
     * REGEXP runs the typed pattern against the input text; WITEST treats the input as scenario
     * JSON for a connection test; refresh sets the radios and inputs to match.
     */
    public enum WifiToolMode { REGEXP, WITEST }

    // ------------- Elements
    public TextView topTextView, hotelNameView, hotelDescrView;
    /**
     * Panels that refresh shows or hides; identList is emptied and refilled with one TextView per
     * user identification whenever the USER tab is drawn.
     */
    public LinearLayout hotelPanel, loginPanel, idOptionsPanel, idFormPanel, userPanel, identList,
                         ticketsPanel, netsPanel, providersPanel, toolsPanel;
    public TextView ticketsTitle;
    public LinearLayout wifiListPanel;
    public RecyclerView ticketList, netList;
    public WifiTicketAdapter ticketAdapter;
    public WifiListAdapter netAdapter;
    /**
     * Timestamp part of default save names; hh is the 12-hour hour field.
     */
    public SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("ddMMyyyy_hhmmss");
    // tools
    public RadioButton regexpRadio, witestRadio;
    public EditText wifiPasswordInput;
    public EditText wifiToolsInput, wifiRegexpInput;
    public Button regexpShowButton, formatButton, loadButton, insertButton,
                   saveButton, checkSaveButton, clearLogButton, connectButton;
    public TextView errorView, regexpResultView;
    public LogListener logListener;
    public TextView toolsMessage;
    public LinearLayout optionsPanel;
    public EditText contactIdInput, providerIdInput;
    public CheckBox testModeCheck, ignoreWanCheck, fakeTicketCheck, fakeSmsCheck, writeLogCheck;
    // idform
    public TextView idFormTitle;
    public EditText smsCodeInput;
    public Button sendButton;
    // other
    public Handler handler;
    /**
     * Built once in onCreate; receiverRegistered records whether it is currently registered so
     * registration and unregistration stay paired, since onCreate and onResume both try to
     * register.
     */
    public BroadcastReceiver updateReceiver = null;
    public boolean receiverRegistered = false;
    /**
     * Assigned only in switchTab, which then calls refresh.
     */
    public WifiTab currentTab;
    /**
     * A null idStep or an idType other than sms makes the send button do nothing.
     */
    public WifiIdentStep idStep = null;
    public UserIdentification.ITYPE idType = null;
    /**
     * Shown in the top line by the next refresh while no user is known; refresh empties it after
     * showing it once.
     */
    public String pendingText = "";
    /**
     * A new WRAP_CONTENT-sized params object for each row or button added at run time.
     */
    private LinearLayout.LayoutParams buttStyle() {
       return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    // ------------- Members
    public Business hotel;
    public Contact hotelContact;
    public SPoi hotelPoi;
    /**
     * Providers from the last GETUSER reply, rebuilt on each one; null until the first reply
     * arrives.
     */
    public List<Provider2> providers = null;
    public UserIdentification userIdentification;
    /**
     * Stored WIFI UserActs keyed by provider name, refilled by refreshAgreements; a provider
     * counts as agreed when its name is a key here.
     */
    public HashMap<String, UserAct> agreements = new HashMap<>();
    /**
     * Starts as WITEST; the radio listener changes it and caches its name.
     */
    public WifiToolMode toolMode = WifiToolMode.WITEST;
    /**
     * Scan state of the network under test; the connect and save actions read its SSID, and
     * connect aborts while it is null.
     */
    public ScanState currentScenario = null;
    /**
     * Message from the last tools action; each action resets it to null first, and refresh shows
     * it in errorView only in WITEST mode.
     */
    public String toolError = null;
    // ---------------------------
    // --------- Callbacks
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_activity);

        // One listener serves all five tab buttons: the view id picks the tab, and refresh runs
        // again after switchTab, which has already refreshed once.
        View.OnClickListener lt = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("SWT : " + v.getId());
                if (v.getId()== R.id.wi_tab_tickets) switchTab(WifiTab.TICKETS);
                else if (v.getId()==R.id.wi_tab_nets) switchTab(WifiTab.WIFINETS);
                else if (v.getId()==R.id.wi_tab_my) switchTab(WifiTab.USER);
                else if (v.getId()==R.id.wi_tab_tools) switchTab(WifiTab.TOOLS);
                else if (v.getId()==R.id.wi_tab_options) switchTab(WifiTab.OPTIONS);
                refresh();
            }
        };

        // Top panel
        ((Button)findViewById(R.id.wi_tab_tickets)).setOnClickListener(lt);
        ((Button)findViewById(R.id.wi_tab_nets)).setOnClickListener(lt);
        ((Button)findViewById(R.id.wi_tab_my)).setOnClickListener(lt);
        ((Button)findViewById(R.id.wi_tab_tools)).setOnClickListener(lt);
        ((Button)findViewById(R.id.wi_tab_options)).setOnClickListener(lt);
        topTextView = (TextView)findViewById(R.id.pnl_wi_toptxt);
        // Hotel Panel
        hotelPanel = (LinearLayout)findViewById(R.id.pnl_wi_hotel);
        hotelNameView = (TextView)findViewById(R.id.wi_htl_name);
        hotelDescrView = (TextView)findViewById(R.id.wi_htl_descr);
        wifiListPanel = (LinearLayout)findViewById(R.id.wi_htl_wilist);
        // LoginPanel
        loginPanel = (LinearLayout)findViewById(R.id.pnl_wi_login);
        ((Button)findViewById(R.id.btn_login)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login(null);
            }
        });
        ((Button)findViewById(R.id.btn_register)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                register(null);
            }
        });
        // Id Options
        idOptionsPanel = (LinearLayout)findViewById(R.id.pnl_wi_idoptions);
        ((TextView)findViewById(R.id.wi_idoptions_sms)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Choosing SMS starts the FILLUP step; the title, idStep and idType are set before
                // switchTab because refresh only makes the form visible and the send button reads
                // these fields.
                idStep = WifiIdentStep.FILLUP;
                idType = UserIdentification.ITYPE.sms;
                idFormTitle.setText(AGApplication.context.getResources().getString(R.string.wi_sms_form));
                switchTab(WifiTab.IDFORM);
            }
        });

        // Id Form
        idFormPanel = (LinearLayout)findViewById(R.id.pnl_wi_form);
        idFormTitle = (TextView)findViewById(R.id.wi_formtop);
        smsCodeInput = (EditText)findViewById(R.id.wi_txt1);
        sendButton = (Button)findViewById(R.id.btn_send);
        // The send button serves both SMS steps: in FILLUP it posts the typed phone number to
        // start identification, in CONFIRM it posts the stored identification with the typed code;
        // both replies go to the handler.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncJob job = null;
                if (idStep == WifiIdentStep.FILLUP) {
                    if (idType != UserIdentification.ITYPE.sms) return;
                    String num = smsCodeInput.getText().toString();
                    // The whole text must match Android's PHONE pattern; a non-matching entry is
                    // only logged and the form stays as it is.
                    if (!android.util.Patterns.PHONE.matcher("" + num).matches()) {
                        log("wrong number " + num);
                        return;
                    }
                    log("Phone number : " + num);
                    idFormTitle.setText("");
                    // The button stays hidden until a refresh with IDFORM current shows it again,
                    // as happens after the VALIDATESMS reply.
                    sendButton.setVisibility(View.INVISIBLE);
                    // request code
                    UserIdentification ui = new UserIdentification();
                    ui.setItype(UserIdentification.ITYPE.sms);
                    ui.setMobile(num);
                    // The reply comes back as VALIDATESMS, whose branch stores the server's
                    // UserIdentification and moves the step to CONFIRM.
                    job = SyncRequests.newRequest(handler, "https://tours.example/rest/user/identify_start", HttpWorker.HttpMethod.POST, ui, WifiRequest.VALIDATESMS.id);

                } else if (idStep == WifiIdentStep.CONFIRM) {
                    if (idType != UserIdentification.ITYPE.sms) return;
                    String code = smsCodeInput.getText().toString();
                    // An empty code is ignored without any message.
                    if (code==null || code.length()==0) return;
                    idFormTitle.setText("");
                    // userIdentification must already have been set by the VALIDATESMS reply; the
                    // code is added to that object and the whole object is posted back.
                    userIdentification.setCode(code);
                    // confirm code
                    job = SyncRequests.newRequest(handler, "https://tours.example/rest/user/identify_confirm", HttpWorker.HttpMethod.POST, userIdentification, WifiRequest.CONFIRMSMS.id);

                } else return;
                // Reached only when one of the two branches built a job; every other case returned
                // earlier.
                SyncRequests.submit(job);
            }
        });
        // Tickets Panel
        ticketAdapter = new WifiTicketAdapter(this);
        ticketsPanel = (LinearLayout)findViewById(R.id.pnl_wi_tickets);
        ticketsTitle = (TextView)findViewById(R.id.wi_tickets_ttl);
        ticketList = (RecyclerView)findViewById(R.id.wi_ticketlist);
        ticketList.setLayoutManager(new LinearLayoutManager(this));
        ticketList.setAdapter(ticketAdapter);

        // User Panel
        userPanel = (LinearLayout)findViewById(R.id.pnl_wi_user);
        identList = (LinearLayout)findViewById(R.id.wi_identlist);
        // Networks panel
        netsPanel = (LinearLayout)findViewById(R.id.pnl_wi_nets);
        ((Button)findViewById(R.id.btn_wi_clean)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("btn_wi_clean");
                // Both static collections in WifiService are replaced with empty ones, then the
                // list is redrawn from them.
                WifiService.networks = new ArrayList<>();
                WifiService.networksByBssid = new Hashtable<>();
                refreshNets(WifiActivity.this);
            }
        });

        netAdapter = new WifiListAdapter(this);
        netList = (RecyclerView)findViewById(R.id.wi_netlist);
        netList.setLayoutManager(new LinearLayoutManager(this));
        netList.setAdapter(netAdapter);


        // Providers panel
        providersPanel = (LinearLayout)findViewById(R.id.pnl_wi_providers);

        toolsPanel = (LinearLayout)findViewById(R.id.pnl_wi_tools);
        final ScrollView sw = (ScrollView)findViewById(R.id.tools_scroll);
        // Radio listener: records the chosen tool mode, caches its name under TMP_WIFI_TOOL and
        // refreshes so the tools panel matches the mode.
        View.OnClickListener lt2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("SWT : " + v.getId());
                if (v.getId()== R.id.tools_sw_regex) toolMode = WifiToolMode.REGEXP;
                else if (v.getId()==R.id.tools_sw_witest) toolMode = WifiToolMode.WITEST;
                // should not be null
                if (toolMode!=null) ObjectDatabase.instance.putCache("TMP_WIFI_TOOL", toolMode.name());
                refresh();
            }
        };
        regexpRadio = (RadioButton) findViewById(R.id.tools_sw_regex);
        regexpRadio.setOnClickListener(lt2);
        witestRadio = (RadioButton)findViewById(R.id.tools_sw_witest);
        witestRadio.setOnClickListener(lt2);
        toolsMessage = (TextView)findViewById(R.id.wi_tools_msg);
        wifiPasswordInput = (EditText)findViewById(R.id.wi_tools_wipasswd);
        wifiToolsInput = (EditText)findViewById(R.id.wi_tools_intxt);
        wifiRegexpInput = (EditText)findViewById(R.id.wi_tools_rexp);
        regexpShowButton = (Button)findViewById(R.id.wi_tools_rexshow);
        formatButton = (Button)findViewById(R.id.wi_tools_format);
        loadButton = (Button)findViewById(R.id.wi_tools_load);
        insertButton = (Button)findViewById(R.id.wi_tools_insert);
        saveButton = (Button)findViewById(R.id.wi_tools_save);
        checkSaveButton = (Button)findViewById(R.id.wi_tools_chsave);
        clearLogButton = (Button)findViewById(R.id.wi_tools_cllog);
        connectButton = (Button)findViewById(R.id.wi_tools_cnct);
        errorView = (TextView) findViewById(R.id.wi_tools_err);
        errorView.setMovementMethod(new ScrollingMovementMethod());
        // While the write-log option is on, WifiService.listener points at this listener and each
        // log line is appended to errorView.
        logListener = new LogListener() {
            @Override
            public void onLog(String s) {
                errorView.append("\n" + s);
            }
        };
        regexpResultView = (TextView) findViewById(R.id.wi_tools_rexview);
        regexpShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("wi_tools: " + toolMode);
                if (toolMode== WifiToolMode.REGEXP) {
                    try {
                        String input = wifiToolsInput.getText().toString();
                        String regexp = wifiRegexpInput.getText().toString();
                        // Case-insensitive, Unicode-aware match; each find appends capture group 1
                        // plus a newline. Example: pattern id=(\d+) on "id=7 id=42" shows
                        // "7\n42\n". A pattern without a group, or with bad syntax, throws, and
                        // the exception is only logged.
                        Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                        Matcher matcher = pattern.matcher(input);
                        String result = "";
                        while(matcher.find()) {
                            result += matcher.group(1) + "\n";
                        }
                        regexpResultView.setText(result);
                    } catch (Exception e) {
                        log("REX : "+e.getMessage());
                    }
                }
            }
        });
        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("wi_format: ");
                // Parses the input as a ScenarioStep and writes it back pretty-printed; empty
                // input makes Gson return null, giving "Wrong format". This listener does not call
                // refresh, so the message shows at the next redraw.
                toolError = null;
                try {
                    String scn = wifiToolsInput.getText().toString();
                    Gson gson;
                    gson = new GsonBuilder().setPrettyPrinting().create();
                    ScenarioStep ss = gson.fromJson(scn, ScenarioStep.class);
                    if (ss==null) {
                        toolError = "Wrong format";
                    }
                    else {
                        scn = gson.toJson(ss);
                        wifiToolsInput.setText(scn);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toolError = "Wrong format " + e.getMessage();
                }
            }
        });
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("wi_load: ");
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/*");
                startActivityForResult(intent, 421);
            }
        });
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("wi_insert: ");
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/*");
                // Request code 422 marks an insert at the cursor instead of a replace.
                startActivityForResult(intent, 422);
            }
        });
        clearLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("wi_clean_log: ");
                errorView.setText("");
            }
        });
        // Shared by save and check-and-save; wifiRegexpInput supplies the suggested file name, and
        // onActivityResult writes the chosen file's name back into it.
        View.OnClickListener accf = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("wi_save: "+v);
                String fileName = wifiRegexpInput.getText().toString();
                toolError = null;
                // 423 saves the text as typed; 424, used by checkSaveButton, first requires the
                // text to parse as a ScenarioStep and is reformatted when saved.
                int CODE = 423;
                if (v==checkSaveButton) {
                    log("check first");
                    CODE = 424;
                    try {
                        String scn = wifiToolsInput.getText().toString();
                        Gson gson = new GsonBuilder().create();
                        ScenarioStep ss = gson.fromJson(scn, ScenarioStep.class);
                        if (ss==null) {
                            toolError = "Wrong format";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        toolError = "Wrong format " + e.getMessage();
                    }
                    // A parse failure stops here before the picker opens, leaving the message in
                    // toolError.
                    if (toolError!=null) return;
                }
                if (fileName==null ||fileName.length()==0) {
                    // Default name is Scenario-<SSID>_<ddMMyyyy_hhmmss>.txt, with NONET when no
                    // scanned network is known.
                    fileName = "Scenario-"+(currentScenario!=null && currentScenario.scanResult!=null? currentScenario.scanResult.SSID : "NONET")
                            +"_"+fileNameDateFormat.format(new Date())+".txt";
                }
                // The user picks the target document here; the write itself happens in
                // onActivityResult with the returned Uri.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_TITLE, fileName);
                startActivityForResult(intent, CODE);
            }
        };
        saveButton.setOnClickListener(accf);
        checkSaveButton.setOnClickListener(accf);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("wi_tools: " + toolMode);
                toolError = null;
                // Only WITEST mode runs a test; in REGEXP mode the button only clears toolError.
                if (toolMode == WifiToolMode.WITEST) {
                    String scn = wifiToolsInput.getText().toString();
                    String passwd = wifiPasswordInput.getText().toString();
                    // Both ids come from the cache written by the options save button; a missing
                    // id or no currentScenario aborts with toolError set.
                    String contactId = ObjectDatabase.instance.getCache("OPTIONS_WIFI_CHTID", String.class);
                    String providerId = ObjectDatabase.instance.getCache("OPTIONS_WIFI_PRVID", String.class);
                    if (contactId==null || providerId==null || scn==null || currentScenario==null) {
                        log("ERR : NO params");
                        toolError = "ERR : NO params";
                        return;
                    }
                    // currentScenario.scanResult must be non-null here, since its SSID names the
                    // network to test.
                    String network = currentScenario.scanResult.SSID;
                    WifiService.logInfo("startConnectionTest: "+ network);
                    // Contact and provider are loaded from the local object database by id; if
                    // either is absent the test is only logged and nothing starts.
                    Contact contact = ObjectDatabase.instance.loadObject(contactId, Contact.class);
                    Provider2  provider =  ObjectDatabase.instance.loadObject(providerId, Provider2 .class);
                    if (contact==null || provider==null) {
                        WifiService.logInfo("startConnectionTest: wrong params contact ("+contactId+") ="+ contact + " provider ("+providerId+")="+provider);
                        return;
                    }
                    // Builds a Wifi for the test: a non-empty password gives PASSWD with that key,
                    // otherwise FREE with no key; the connection type is SELECT with a single
                    // unnamed InetConnection.
                    Wifi wifi = new Wifi();
                    wifi.setName(network);
                    if (passwd!=null && passwd.length()!=0) {
                        wifi.setWkey(passwd);
                        wifi.setConfwifi(Wifi.CONNWIFI.PASSWD);
                    } else {
                        wifi.setWkey(null);
                        wifi.setConfwifi(Wifi.CONNWIFI.FREE);
                    }
                    wifi.setConftype(Wifi.CONFTYPE.SELECT);
                    wifi.setProviderId(null);
                    InetConnection ic = new InetConnection();
                    ic.name = null;
                    ArrayList<InetConnection> ics = new ArrayList<>();
                    ics.add(ic);
                    wifi.setInetConns(ics);
                    // get steps
                    Gson g = ObjectDatabase.obtainGson();
                    ScenarioStep ss = null;
                    try {
                        ss = g.fromJson(scn, ScenarioStep.class);
                    } catch (Exception e) {
                        WifiService.logInfo("Parse JSON exception : " + e);
                    } finally {
                        ObjectDatabase.returnGson(g);
                    }
                    if (ss != null) {
                        ArrayList<ScenarioStep> pss = new ArrayList<>();
                        pss.add(ss);
                        // The parsed step replaces the provider's scenarios with a one-element
                        // list, so the test uses only that step.
                        provider.scenarios = pss;
                        currentScenario.ticket = null;
                        currentScenario.scenarioStep = null;
                        currentScenario.networkState = null;
                        // Clears the state's progress fields, with both indices set to -1, before
                        // attaching the new contact, wifi and provider and marking the network NEW
                        // and KNOWN.
                        currentScenario.stepIndex = -1;
                        currentScenario.providerIndex = -1;
                        currentScenario.contact = contact;
                        currentScenario.wifi = wifi;
                        currentScenario.provider = provider;
                        currentScenario.networkState = ScanState.NetworkState.NEW;
                        currentScenario.connectionStatus = ScanState.KnownStatus.KNOWN;
                        WifiService.currentNetwork = currentScenario;
                        WifiService.doConnectStep();
                        return;
                    }
                    // Reached only when the JSON did not yield a step.
                    WifiService.logInfo(" wifiConn == null ");
                }
            }
        });
        // options
        optionsPanel = (LinearLayout) findViewById(R.id.pnl_wi_options);
        contactIdInput = (EditText)findViewById(R.id.wi_options_cntid);
        providerIdInput = (EditText)findViewById(R.id.wi_options_prvid);
        testModeCheck = (CheckBox)findViewById(R.id.wi_options_testmode);
        ignoreWanCheck = (CheckBox)findViewById(R.id.wi_options_ignwan);
        fakeTicketCheck = (CheckBox)findViewById(R.id.wi_options_faketicket);
        fakeSmsCheck = (CheckBox)findViewById(R.id.wi_options_fakesms);
        writeLogCheck = (CheckBox)findViewById(R.id.wi_options_writelog);
        View.OnClickListener accb = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each checkbox writes its state straight into a static WifiService flag;
                // writeLogCheck instead attaches or removes logListener. refresh then redraws the
                // options, where the three sub-options are visible only while test mode is
                // checked.
                boolean val = ((CheckBox)v).isChecked();
                if (v==testModeCheck) WifiService.useFixedCodes = val;
                else if (v==ignoreWanCheck) WifiService.wanEnabled = val;
                else if (v==fakeTicketCheck) WifiService.fixedPinEnabled = val;
                else if (v==fakeSmsCheck) WifiService.fixedSmsEnabled = val;
                else if (v==writeLogCheck) WifiService.listener = val?logListener:null;
                refresh();
            }
        };
        testModeCheck.setOnClickListener(accb);
        ignoreWanCheck.setOnClickListener(accb);
        fakeTicketCheck.setOnClickListener(accb);
        fakeSmsCheck.setOnClickListener(accb);
        writeLogCheck.setOnClickListener(accb);
        ((Button)findViewById(R.id.wi_options_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getText().toString() gives an empty string, not null, for an empty field, so
                // empty ids are cached too and pass the connect action's null check.
                String prvId = providerIdInput.getText().toString();
                if (prvId!=null) ObjectDatabase.instance.putCache("OPTIONS_WIFI_PRVID", prvId);
                String chtId = contactIdInput.getText().toString();
                if (chtId!=null) ObjectDatabase.instance.putCache("OPTIONS_WIFI_CHTID", chtId);
            }
        });




        // HANDLER
        handler = new Handler(Looper.getMainLooper()){
            // Runs on the main looper, so the branches may touch views; msg.what holds the
            // WifiRequest id and msg.obj the finished SyncTask, and each branch returns early when
            // the task or its data is missing.
            @Override
            public void handleMessage(Message msg) {
                log("handleMessage( "+msg.what+" , " + msg.arg1);
                SyncTask task = (SyncTask) msg.obj;
                if (msg.what == WifiRequest.GETUSER.id) {
                    if (task==null) return;
                    if (task.box==null || task.box.getObjects() == null) return;
                    // providers is replaced even when the box holds none, so an empty list means
                    // the reply carried no providers.
                    providers = new ArrayList<>();
                    // Boxes are told apart by their type string: "User" payloads become
                    // WifiService's user, boxes typed with Provider2's simple class name become
                    // providers, and all others are ignored.
                    for (ObjBox b: task.box.getObjects()) {
                        if ("User".equals(b.getType())) {
                            User user = (User) ObjBox.getPayload(b);
                            if (user!=null)  WifiService.setUser(user);
                        } else if (Provider2.class.getSimpleName().equals(b.getType())) {
                            Provider2 p = (Provider2)  ObjBox.getPayload(b);
                            providers.add(p);
                        }
                    }
                    // Agreements are reloaded before the check below, which counts them against
                    // the new provider list.
                    refreshAgreements(WifiActivity.this);
                    // Taken when the user's identification list is null or empty: the step moves
                    // to OPTIONS and a GET for identification options is submitted, ending this
                    // branch.
                    if (WifiService.user!=null && WifiService.user.getIdentifications()==null || WifiService.user.getIdentifications().size()==0) {
                        // identification options
                        idStep = WifiIdentStep.OPTIONS;
                        SyncJob job = new SyncResponseHandler(handler, WifiRequest.GETIDOPTIONS.id);
                        SyncTask optionsTask = new SyncTask();
                        optionsTask.url = "https://tours.example/rest/user/identify_get_options";
                        job.getTasks().add(optionsTask);
                        job.method = HttpWorker.HttpMethod.GET;
                        // The job label carries the token from HotelInfoPreferences.
                        job.label = HotelInfoPreferences.getToken();
                        SyncRequests.submit(job);
                        return;
                    }
                    // agreements
                    boolean isEnough = false;
                    // Enough means every provider name has a stored agreement. Example: providers
                    // P1 and P2 with only P1 agreed give count 1 < 2, so the PROVIDERS tab opens.
                    // An empty agreements map always leads to PROVIDERS, even with zero providers;
                    // a non-empty map with zero providers counts as enough.
                    if (providers != null && WifiService.user!=null && agreements.size()!=0) {
                        if (providers.size()> 0) {
                            int count = 0;
                            for (Provider2 pp: providers) {
                                if (agreements.get(pp.getName()) != null) ++count;
                            }
                            if (count >= providers.size()) isEnough = true;
                        } else {
                            // no providers to agree to
                            isEnough = true;
                        }
                    }
                    // When enough, the current tab is left unchanged.
                    if (isEnough) {
                        return;
                    } else {
                        switchTab(WifiTab.PROVIDERS);
                        return;
                    }

                } else if (msg.what == WifiRequest.GETIDOPTIONS.id) {
                    if (task==null) return;
                    // The options themselves are only logged; the SMS entry in the IDOPTIONS panel
                    // comes from the layout.
                    if (task.response==null || task.response.get("availableOptions")==null) return;
                    log("Rwsp1 : " + task.response.get("availableOptions").getClass());
                    log("Rwsp2 : " + task.response.get("availableOptions"));
                    switchTab(WifiTab.IDOPTIONS);
                    return;
                } else if (msg.what == WifiRequest.VALIDATESMS.id) {
                    if (task==null) return;
                    if (task.response==null) return;
                    // An error-free reply holds the server's UserIdentification, kept for the
                    // CONFIRM post; the title changes to the code prompt and the input is cleared
                    // for the code.
                    if (task.response.getErrCount()==0) {
                        userIdentification = (UserIdentification) task.response.get("userIdentification");
                        idStep = WifiIdentStep.CONFIRM;
                        idFormTitle.setText(AGApplication.context.getResources().getString(R.string.wi_sms_code));
                        smsCodeInput.setText("");
                        refresh();
                    } else log("error happened1");
                    return;
                } else if (msg.what ==  WifiRequest.CONFIRMSMS.id) {
                    if (task==null) return;
                    if (task.response==null) return;
                    if (task.response.getErrCount()==0) {
                        userIdentification = (UserIdentification) task.response.get("userIdentification");
                        // Status 1 is taken as confirmed: the tab is cleared, the identification
                        // state reset, and a fresh user request is sent whose reply returns
                        // through the GETUSER branch.
                        if (userIdentification!=null && userIdentification.getStatus()==1) {
                            log("sms identification is ok");
                            switchTab(WifiTab.NONE);
                            idType = null;
                            idStep = null;
                            // request the updated user
                            SyncRequests.SyncScope mode = SyncRequests.SyncScope.REMOTE;
                            User user = ObjectDatabase.instance.getUser();
                            SyncRequests.log("requestUser: " + user);
                            // A clone request limited to the USR group with filter type eq "User",
                            // in the device language; the box list holds one empty ObjBox.
                            SyncJob job = SyncRequests.newRequest(handler, "https://tours.example/rest/ds/upd", HttpWorker.HttpMethod.POST, null, WifiRequest.GETUSER.id);
                            ObjBox box = new ObjBox();
                            ObjRq rq = new ObjRq();
                            rq.setCmd(ObjRq.CMD.clone);
                            // Language.valueOf throws IllegalArgumentException when the device's
                            // language code has no matching constant.
                            rq.setLang(Language.valueOf(Locale.getDefault().getLanguage()));
                            ObjGr group = new ObjGr();
                            group.setGroup(ObjGr.GROUP.USR);
                            Rcond cond = new Rcond();
                            cond.setName("type");
                            cond.setType(Rcond.OPERATIONS.eq);
                            cond.setValues(new ArrayList<String>(Arrays.asList("User")));
                            Rlist rlist = new Rlist();
                            rlist.setFilter(cond);
                            group.setRlist(rlist);
                            rq.setGroups(new ArrayList<ObjGr>(Arrays.asList(group)));
                            DataBox dataBox = new DataBox();
                            dataBox.setObjRequest(rq);
                            dataBox.setObjects(new ArrayList<ObjBox>(Arrays.asList(box)));
                            SyncTask first = (SyncTask) job.getTasks().get(0);
                            first.box = dataBox;
                            if (user != null && (mode == SyncRequests.SyncScope.LOC_REM || mode == SyncRequests.SyncScope.LOCAL)) {
                                box.setType("User");
                                box.setPayload(user);
                                if (mode == SyncRequests.SyncScope.LOCAL) {
                                    box.setStatus(0);
                                    job.setState(SyncJob.SyncState.OKLOCAL, first);
                                    return;
                                }
                            }
                            // The first task sends the ObjRq as its payload and keeps dataBox as
                            // its box.
                            first.payload = dataBox.getObjRequest();
                            SyncRequests.submit(job);
                        }
                    } else log("error happened2");
                    return;
                } else if (msg.what == WifiRequest.GETHOTEL.id) {
                    if (task==null) return;
                    if (task.response==null) return;
                    if (task.response.getErrCount()==0) {
                        // findPayload picks the payload of each type out of the returned box;
                        // hotelContact and hotelPoi feed the hotel panel that refresh draws.
                        hotel = SyncRequests.findPayload(task.box, Business.class);
                        if (hotel!=null) {
                            log("hotel :: "+hotel.getId());
                            hotelContact = SyncRequests.findPayload(task.box, Contact.class);
                            hotelPoi = SyncRequests.findPayload(task.box, SPoi.class);
                            Provider2 provider = SyncRequests.findPayload(task.box, Provider2.class);
                            log(" mHotelContact = "+(hotelContact!=null? hotelContact.getId() : "NULL"));
                            log(" mHotelPoi = "+(hotelPoi!=null? hotelPoi.getId() : "NULL"));
                        } else log("hotel :: "+" is null");
                        refresh();
                    } else log("error happened3");
                    return;
                } else if (msg.what ==  WifiRequest.GETWITICKET.id) {
                    log("GETWITICKET :: ");
                    if (task==null) return;
                    if (task.response==null) return;
                    log("GETWITICKET ERRO "+task.response.getErrCount());
                    if (task.response.getErrCount()==0) {
                        WiTicket wt = (WiTicket) task.response.get("wiTicket");
                        log("ticket ok?");
                        if (wt!=null && WiTicket.Status.ACTIVE.id == 1) {
                            log("ticket is received, store it");
                            // The ticket is stored with stamp 1L; switching to TICKETS makes
                            // refresh reload the tickets from the database.
                            ObjectDatabase.instance.putObjectWithStamp(wt, 1L);
                            switchTab(WifiTab.TICKETS);
                        }
                    } else log("error happened2");
                    return;
                } else if (msg.what ==  WifiRequest.STOREWIFIAGREE.id) {
                    if (task==null) return;
                    if (task.response==null) return;
                    if (task.response.getErrCount()==0) {
                        // The returned user, as JSON, replaces the data column of its objwatch row
                        // matched by type User and id; if no row matches, the update changes
                        // nothing.
                        User user = (User) task.response.get("user");
                        if (user!=null) {
                            log("user is received, store it");
                            String userId = user.getId();
                            SQLiteOpenHelper db = ObjectDatabase.instance;
                            String str = null;
                            Gson gson = ObjectDatabase.obtainGson();
                            try {
                                str = gson.toJson(user);
                            } finally {
                                ObjectDatabase.returnGson(gson);
                            }
                            ContentValues mItem = new ContentValues();
                            mItem.put("data", str);
                            db.getWritableDatabase().update("objwatch", mItem, "type=? and id=?", new String[]{"User", userId});
                            switchTab(WifiTab.TICKETS);
                        }
                    } else log("error happened3");
                    return;
                }
            }
        };
        // Start update receiver
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "message" extra is only logged; the list is redrawn only while the networks
                // panel is visible.
                String newData = "Got message: " + intent.getStringExtra("message");
                log(newData);
                if (netsPanel!=null && netsPanel.getVisibility()==View.VISIBLE) refreshNets(WifiActivity.this);
            }
        };
        // onResume calls this again; the receiverRegistered check makes that second call return
        // early.
        registerUpdateReceiver();

        // Restore User..
        if (HotelInfoPreferences.getUserId()!=null) {
            // With a stored user id, a GETUSER request for the current destination is sent, and
            // its branch reads the user and providers; without an id the login panel is shown.
            String destId = AppPreferences.instance.getDestinationId();
            SyncJob job = SyncRequests.getTaskUpdate(handler, ObjRq.CMD.clone, WifiRequest.GETUSER.id, null, null, null, destId, false);
            ObjRq rq = (ObjRq) ((SyncTask) job.getTasks().get(0)).payload;
            ObjGr group = new ObjGr();
            group.setGroup(ObjGr.GROUP.USR);
            Rcond cond = new Rcond();
            cond.setName("type");
            cond.setType(Rcond.OPERATIONS.eq);
            cond.setValues(new ArrayList<String>(Arrays.asList("User")));
            Rlist rlist = new Rlist();
            rlist.setFilter(cond);
            group.setRlist(rlist);
            // Adds the USR group to the ObjRq that getTaskUpdate put in the first task; that request
            // must already have a groups list.
            rq.getGroups().add(group);
            SyncRequests.submit(job);
        } else {
            switchTab(WifiTab.LOGIN);
        }
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item closes this screen; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public final void onPause() {
        // Unregisters only when registered and resets the flag, so onResume registers again.
        super.onPause();
        if (receiverRegistered) {
            unregisterReceiver(updateReceiver);
            receiverRegistered = false;
        }
    }
    @Override
    public final void onResume() {
        super.onResume();
        registerUpdateReceiver();
    }
    // request codes: 421 load, 422 insert, 423 save, 424 check and save
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult "+requestCode+" , "+resultCode);
        // A cancelled picker or missing data is ignored.
        if (resultCode != Activity.RESULT_OK || data==null) return;
        Uri uri = data.getData();
        String ss = "Uri ("+requestCode+"): "+uri.toString()+" > "+uri.getPath();
        log(ss);
        try {
            // 422 inserts the file at the cursor after stripping the BOM; replace removes every
            // BOM in the text, not only a leading one.
            if (requestCode == 422) {
                InputStream is = getContentResolver().openInputStream(uri);
                String res = StreamReader.read(is);
                Editable edt = wifiToolsInput.getText();
                int pos = this.wifiToolsInput.getSelectionStart();
                if (utf8Bom==null) {
                    try {
                        utf8Bom = new String("\uFEFF".getBytes("UTF-8"));
                    } catch (Exception e) {
                    }
                }
                if (res.startsWith(utf8Bom)) {
                    res = res.replace(utf8Bom,"");
                }
                edt.insert(pos, res);
            } else if (requestCode == 421) {
                // 421 replaces the input and puts the file's last path segment into the name
                // field. Example: path /docs/scn.txt gives scn.txt.
                InputStream is = getContentResolver().openInputStream(uri);
                String res = StreamReader.read(is);
                wifiToolsInput.setText(res);
                String path = uri.getPath();
                String[] ps = path.split("/");
                String file = ps[ps.length - 1];
                wifiRegexpInput.setText(file);
            } else if (requestCode == 423 || requestCode == 424) {
                String path = uri.getPath();
                String[] ps = path.split("/");
                String file = ps[ps.length - 1];
                log("file : "+file);
                String res = wifiToolsInput.getText().toString();
                toolError = null;
                // On 424 the text is pretty-printed and its name set to "<SSID> / <text in
                // wifiPasswordInput>", e.g. SSID Lobby and input P1 give "Lobby / P1", or "NONET-
                // / P1" without a scan. If parsing fails, toolError is set and the unformatted
                // text is still written.
                if (requestCode == 424) {
                    // reformat
                    Gson gson;
                    try {
                        gson = new GsonBuilder().setPrettyPrinting().create();
                        ScenarioStep ss2 = gson.fromJson(res, ScenarioStep.class);
                        // update name
                        String provName = wifiPasswordInput.getText().toString();
                        ss2.name = (currentScenario != null && currentScenario.scanResult != null ? currentScenario.scanResult.SSID : "NONET-") + " / " + provName;
                        res = gson.toJson(ss2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        toolError = "Wrong format " + e.getMessage();
                    }
                }
                // save
                if (res!=null) {
                    // Written as UTF-8 to the stream from the content resolver and closed after
                    // the flush; any I/O exception lands in the catch below and is only printed.
                    OutputStream os = getContentResolver().openOutputStream(uri);
                    OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                    osw.write(res);
                    osw.flush();
                    osw.close();
                    os.close();
                }
                // The name field then shows the saved file's name, which the next save suggests
                // again.
                wifiRegexpInput.setText(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------

    public final void switchTab(WifiActivity.WifiTab newTab) {
        // The only setter of currentTab; it always refreshes, so callers need no separate refresh.
        log("switchAction : "+(newTab==null? "null" : newTab.name()));
        this.currentTab = newTab;
        refresh();
    }

    // --------------------- Actions

    public final void registerUpdateReceiver() {
        // Returns early when already registered; without this check the same receiver would be
        // registered twice.
        if (receiverRegistered) return;
        // Listens for two WifiService actions, matched by their enum names.
        IntentFilter intentFilter = new IntentFilter(WifiService.WifiAction.TG_UPDATE_NETS.name());
        intentFilter.addAction(WifiService.WifiAction.TG_CONNECT_EVENT.name());
        registerReceiver(updateReceiver, intentFilter);
        receiverRegistered = true;
    }

    // --------------------- Logic

    public void login(View view) {
        // Turns register mode off (register turns it on) before opening the login activity, then
        // finishes this screen.
        AppData.getInstance().setRegisterMode(false);
        Intent intent = new Intent(this, HotelInfoLoginActivity.class);
        startActivity(intent);
        finish();
    }

    public void register(View view) {
        AppData.getInstance().setRegisterMode(true);
        Intent intent = new Intent(this, HotelInfoLoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Redraws the whole screen from the fields and WifiService statics each time; panels are
     * hidden with GONE rather than removed, and dynamic lists are emptied before being refilled.
     */
    public final void refresh() {
        log("refresh()");
        // With no user the top line shows pendingText once; with a user it shows the name and
        // identification count, e.g. "User : First Last, (2)", or "(null)" when the list is null.
        if (WifiService.user==null) {
            topTextView.setText(pendingText);
            pendingText = "";
        } else {
            topTextView.setText("User : " + WifiService.user.getFirstName() + " " + WifiService.user.getLastName() + ", (" + (WifiService.user.getIdentifications() == null ? "null" : WifiService.user.getIdentifications().size()) + ")");
        }
        // nb is set only when the hotel block runs to its end, and it decides whether the hotel
        // panel is visible.
        boolean nb = false;
        wifiListPanel.removeAllViews();
        // The hotel block needs a hotel, its contact and at least one Wi-Fi entry.
        if (hotel!=null && hotelContact!=null && hotelContact.getWifis()!=null && hotelContact.getWifis().size()>0) {
            {
                // Text for each Wi-Fi entry, e.g. name Lobby, confwifi FREE, conftype NONE give
                // "Network : Lobby\nWIFI : FREE\nINET :  direct??"; a null confwifi gives " ? "
                // without a newline.
                String msg = "";
                for (Wifi wifi : hotelContact.getWifis()) {
                    log("wifi " + wifi.getName());
                    msg += "Network : " + wifi.getName() + "\n";
                    msg += "WIFI : " + (wifi.getConfwifi()==null? " ? " : wifi.getConfwifi().name()+"\n");
                    msg += "INET : ";
                    if (wifi.getConftype() == Wifi.CONFTYPE.SELECT && wifi.getInetConns()!=null && wifi.getInetConns().size()>0) {
                        for (InetConnection ic: wifi.getInetConns()) {
                            LinearLayout row = new LinearLayout(this);
                            row.setOrientation(LinearLayout.VERTICAL);
                            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            TextView tv = new TextView(this);
                            tv.setLayoutParams(buttStyle());
                            tv.setTextColor(Color.BLACK);
                            // a row for an internet connection cannot be completed; this always fails
                            throw new NullPointerException();
                        }
                    } else if (wifi.getConftype() == Wifi.CONFTYPE.NONE) {
                        msg += " direct";
                    }
                    msg += "??";
                }
                // English title of the hotel POI, or empty when there is none.
                String msg2 = (hotelPoi!=null? SPoi.getTitle(hotelPoi, Language.en) : "");
                hotelNameView.setText(msg2);
                hotelDescrView.setText(msg);
                nb = true;
            }
        }

        // Hotel Panel
        if (nb) hotelPanel.setVisibility(View.VISIBLE);
        else hotelPanel.setVisibility(View.GONE);

        // LoginPanel
        if (currentTab == WifiTab.LOGIN) {
            loginPanel.setVisibility(View.VISIBLE);
        } else {
            loginPanel.setVisibility(View.GONE);
        }
        // Id Options
        if (currentTab == WifiTab.IDOPTIONS) {
            idOptionsPanel.setVisibility(View.VISIBLE);
        } else {
            idOptionsPanel.setVisibility(View.GONE);
        }

        // Id Form
        if (currentTab == WifiTab.IDFORM) {
            // The send button is made visible whenever the form shows, undoing the hide after a
            // phone number was sent.
            sendButton.setVisibility(View.VISIBLE);
            idFormPanel.setVisibility(View.VISIBLE);
        } else {
            idFormPanel.setVisibility(View.GONE);
        }

        // Tickets panel
        if (currentTab == WifiTab.TICKETS) {
            ticketsTitle.setText("TTT : "+new Date().toString());
            // Loading is posted with a 1 ms delay so the panel is shown first; new Handler() binds
            // to the calling thread's looper, so refresh must run on a looper thread such as the
            // main one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Contact> contacts = new ArrayList<>();
                    HashMap<String, SPoi> pois = new HashMap<>();
                    HashMap<String, WiTicket> wts = new HashMap<>();
                    HashMap<String, Provider2> phds = new HashMap<>();
                    // Fills contacts, POIs, tickets and providers for the current destination;
                    // only contacts with at least one Wi-Fi reach the adapter.
                    ObjectDatabase.instance.loadContactsByDestination(AppPreferences.instance.getDestinationId(), contacts, pois, wts, phds);
                    WifiTicketAdapter adapter = ticketAdapter;
                    adapter.contacts = new ArrayList<>();
                    adapter.pois = pois;
                    adapter.tickets = wts;
                    adapter.providers = phds;
                    // only contacts that have wifi networks
                    for (Contact contact : contacts) {
                        if (contact.getWifis() != null && contact.getWifis().size() != 0) {
                            adapter.contacts.add(contact);
                        }
                    }
                    // Collapses any expanded rows, since the contact list was rebuilt.
                    adapter.expanded.clear();
                    adapter.notifyDataSetChanged();
                }
            },1);
            ticketsPanel.setVisibility(View.VISIBLE);

        } else {
            ticketsPanel.setVisibility(View.GONE);
        }

        // User
        if (currentTab == WifiTab.USER) {
            identList.removeAllViews();
            if (WifiService.user!=null && WifiService.user.getIdentifications()!=null && WifiService.user.getIdentifications().size()>0) {
                // Rows are numbered from 1, e.g. "1: sms , <mobile>".
                int i =1;
                int color = Color.BLACK;
                for (UserIdentification ui : WifiService.user.getIdentifications()) {
                    TextView tv = new TextView(this);
                    tv.setText( i+": "+ui.getItype()+" , "+ui.getMobile() );
                    tv.setTextColor(color);
                    identList.addView(tv);
                    ++i;
                }
            }
            userPanel.setVisibility(View.VISIBLE);
        } else {
            userPanel.setVisibility(View.GONE);
        }

        // Nets
        if (currentTab == WifiTab.WIFINETS) {
            // Old rows are removed, and the list is refilled through refreshNets one 1 ms post
            // later.
            netList.removeAllViews();
            netsPanel.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshNets(WifiActivity.this);
                }
            },1);

        } else {
            netsPanel.setVisibility(View.GONE);
        }

        // Providers
        if (currentTab == WifiTab.PROVIDERS) {
            log("refreshProviders");
            // Rows are rebuilt on every refresh while PROVIDERS shows, so they follow the current
            // agreements map.
            providersPanel.removeAllViews();
            // Drawn only with a user and at least one provider; otherwise the panel shows empty.
            if (providers!=null && WifiService.user!=null && providers.size()>0) {
                List<UserAct> listNotAgree = new ArrayList<>();
                for (Provider2 pp : providers) {
                    UserAct ua = agreements.get(pp.getName());
                    boolean isAgree = ua!=null? true : false;
                    // A provider without a stored agreement gets a new WIFI UserAct with a
                    // generated id and the provider's name; these are collected for the accept
                    // button.
                    if (ua==null) {
                        ua = new UserAct();
                        // id: MD5 hex of a random string, or a plain random string without MD5
                        MessageDigest digest = null;
                        try {
                            digest = MessageDigest.getInstance("MD5");
                        } catch (Exception e) {
                        }
                        String id;
                        // Without MD5 support, a 32-character random key is used directly as the
                        // id.
                        if (digest == null) {
                            id = ObjectDatabase.randomKey(32);
                        } else {
                            String seed = ObjectDatabase.randomKey(255);
                            digest.update(seed.getBytes(), 0, seed.length());
                            // MD5 of a 255-character random key gives 16 bytes; BigInteger's hex
                            // drops leading zeros, so the loop pads to 32 characters. Example: a
                            // digest starting with byte 0x0a prints 31 digits and gets one "0"
                            // prefixed.
                            id = new BigInteger(1, digest.digest()).toString(16);
                            while (id.length() < 32) {
                                id = "0" + id;
                            }
                        }
                        ua.setId(id);
                        ua.setUatype(UserAct.UATYPE.WIFI);
                        ua.setName(pp.getName());
                        ua.setValue(null);
                        listNotAgree.add(ua);
                    }
                    TextView tv = new TextView(this);
                    tv.setLayoutParams(buttStyle());
                    tv.setTextColor(Color.BLACK);
                    tv.setText(pp.getName()+" , "+pp.getPhone()+", isAgree="+isAgree);
                    providersPanel.addView(tv);
                }
                log("listNotAgree.size() = "+listNotAgree.size());
                // If any provider lacks an agreement, one button accepts all listed UserActs
                // through WifiProvidersClickListener; otherwise a button leads to the Wi-Fi list
                // through WifiNetsClickListener.
                if (listNotAgree.size()>0) {
                    TextView tvv = new TextView(this);
                    tvv.setLayoutParams(buttStyle());
                    tvv.setTextColor(Color.BLACK);
                    tvv.setText("To use our service in this city you should agree to all terms and conditions of the providers in the list");
                    providersPanel.addView(tvv);
                    Button but = new Button(this);
                    but.setLayoutParams(buttStyle());
                    but.setTextColor(Color.BLACK);
                    but.setText("I read and accept all terms and coniditions");
                    but.setOnClickListener(new WifiProvidersClickListener(this, listNotAgree));
                    providersPanel.addView(but);
                } else {
                    Button but = new Button(this);
                    but.setLayoutParams(buttStyle());
                    but.setTextColor(Color.BLACK);
                    but.setText("go to WIFI list");
                    but.setOnClickListener(new WifiNetsClickListener(this));
                    providersPanel.addView(but);
                }
            }
            providersPanel.setVisibility(View.VISIBLE);
        } else {
            providersPanel.setVisibility(View.GONE);
        }

        // Tools
        if (currentTab == WifiTab.TOOLS) {
            toolsMessage.setText("");
            errorView.setText("");
            // WITEST shows the tested SSID, the last toolError and the password field; REGEXP
            // hides the password field and shows the regex button instead.
            if (toolMode == WifiToolMode.WITEST) {
                if (currentScenario!=null) toolsMessage.setText("Network : "+(null!=currentScenario.scanResult? currentScenario.scanResult.SSID : "null"));
                if (toolError!=null) errorView.setText(toolError);
                witestRadio.setChecked(true);
                regexpRadio.setChecked(false);
                wifiPasswordInput.setVisibility(View.VISIBLE);
                regexpShowButton.setVisibility(View.GONE);
            } else if (toolMode == WifiToolMode.REGEXP) {
                witestRadio.setChecked(false);
                regexpRadio.setChecked(true);
                wifiPasswordInput.setVisibility(View.GONE);
                regexpShowButton.setVisibility(View.VISIBLE);
            }
            toolsPanel.setVisibility(View.VISIBLE);
        } else {
            toolsPanel.setVisibility(View.GONE);
        }

        // options
        if (currentTab == WifiTab.OPTIONS) {
            // Cached contact and provider ids are put back into the fields only when present;
            // otherwise the fields keep their text.
            String contactId = ObjectDatabase.instance.getCache("OPTIONS_WIFI_CHTID", String.class);
            if (contactId!=null) contactIdInput.setText(contactId);
            String providerId = ObjectDatabase.instance.getCache("OPTIONS_WIFI_PRVID", String.class);
            if (providerId!=null) providerIdInput.setText(providerId);
            testModeCheck.setChecked(WifiService.useFixedCodes);
            // Sub-options are shown and synced only in test mode; while hidden, their static flags
            // keep their last values.
            if (WifiService.useFixedCodes) {
                ignoreWanCheck.setChecked(WifiService.wanEnabled);
                fakeTicketCheck.setChecked(WifiService.fixedPinEnabled);
                fakeSmsCheck.setChecked(WifiService.fixedSmsEnabled);
                ignoreWanCheck.setVisibility(View.VISIBLE);
                fakeTicketCheck.setVisibility(View.VISIBLE);
                fakeSmsCheck.setVisibility(View.VISIBLE);
            } else {
                ignoreWanCheck.setVisibility(View.GONE);
                fakeTicketCheck.setVisibility(View.GONE);
                fakeSmsCheck.setVisibility(View.GONE);
            }
            optionsPanel.setVisibility(View.VISIBLE);
        } else {
            optionsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Requires WifiService.user to be non-null, since its id is read before the request is built.
     * The ticket gets a new id from UserDb, the network name, the provider id and the contact id
     * as owner, and the reply comes back as GETWITICKET.
     */
    public final void requestTicket(String network, String providerId, String contactId) {
        SyncJob job;

        WiTicket wt = new WiTicket();
        wt.id = UserDb.getNewId();
        String userId = WifiService.user.getId();
        wt.name = network;
        wt.type = null;
        wt.provider = providerId;
        wt.comment = null;
        wt.owner = contactId;
        wt.expires = null;

        job = SyncRequests.newRequest(handler, "https://tours.example/rest/user/wifi_reqticket", HttpWorker.HttpMethod.POST, wt, WifiRequest.GETWITICKET.id);
        SyncRequests.submit(job);
    }

    // -----------------------------

    public static void refreshAgreements(WifiActivity context) {
        // Static and takes the activity; rebuilds context.agreements from the local prm_UserAct
        // table for the current providers' names, and with no providers the map stays empty.
        log("refreshWifiAgreements");
        context.agreements.clear();
        if (context.providers != null && context.providers.size()!=0) {
            ArrayList<String> names = new ArrayList<>();
            for (Provider2 pp : context.providers) names.add(pp.getName());
            // stored WIFI agreements for these provider names
            List<UserAct> listAg = null;
            ObjectDatabase db = ObjectDatabase.instance;
            UserAct.UATYPE uatype = UserAct.UATYPE.WIFI;
            ObjectDatabase.log("getUserActs(");
            if (uatype != null && names.size() != 0) {
                StringBuffer buffer = new StringBuffer();
                StringBuilder placeholders = new StringBuilder();
                String[] args = new String[names.size()];
                for (int i = 0; i < names.size(); i++) {
                    String name = names.get(i);
                    if (buffer.length() > 0) {
                        buffer.append(",");
                        placeholders.append(",");
                    }
                    // buffer holds a quoted, comma-joined name list used only in the log line; the
                    // query binds the names through one ? each. Example: providers P1 and P2 give
                    // placeholders "?,?" and args {"P1","P2"}.
                    buffer.append("'" + name + "'");
                    placeholders.append("?");
                    args[i] = String.valueOf(name);
                }
                ObjectDatabase.log("getUserActs = " + buffer);
                Cursor cursor = db.getReadableDatabase().rawQuery("SELECT ukey FROM prm_UserAct where uatype='" + uatype.name()
                        + "' and name in (" + placeholders + ")", args);
                if (cursor != null) {
                    ArrayList<String> ukeys = new ArrayList<>();
                    ObjectDatabase.obtainGson();
                    // The ukey of each matching row is collected, then the UserActs are loaded by
                    // those keys.
                    while (cursor.moveToNext()) {
                        ukeys.add(cursor.getString(cursor.getColumnIndexOrThrow("ukey")));
                    }
                    ObjectDatabase.log(">>> listUkeys: " + ukeys);
                    listAg = db.getObjectsByUkeys2(ukeys);
                }
            }
            if (listAg != null && listAg.size() != 0) {
                log("refreshWifiAgreements userActs=" + listAg.size());
                for (UserAct uaa : listAg) {
                    // Keyed by name, so when two acts share a provider name the later one in the
                    // list wins.
                    context.agreements.put(uaa.getName(), uaa);
                }
            }
        }
    }

    // --------------------
    // Networks list

    public static void refreshNets(WifiActivity context) {
        // Only the ticket map is requested; the other collections are passed as null.
        HashMap<String, WiTicket> wts = new HashMap<>();
        ObjectDatabase.instance.loadContactsByDestination(AppPreferences.instance.getDestinationId(), null, null, wts, null);
        WifiListAdapter adapter = context.netAdapter;
        // The adapter gets WifiService.networks itself, the same list reference, plus the tickets;
        // selection and expansion are cleared before notifying.
        adapter.networks = WifiService.networks;
        adapter.tickets = wts;
        adapter.expanded.clear();
        adapter.selected.clear();
        adapter.notifyDataSetChanged();
    }
}
