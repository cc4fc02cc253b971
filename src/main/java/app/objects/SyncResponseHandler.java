/*
 * Parses a sync server's JSON reply into a WebResp map, stores the received objects, and can
 * advance per-group sync stamps. parseResponse builds a Gson instance holding both inner
 * deserializers. WebRespDeserializer gives each top-level key a fixed type, and ObjBoxDeserializer
 * builds each ObjBox and resolves its payload type through the static typeByClass table. After
 * parsing, the DataBox objects are passed to ObjectDatabase.instance. When syncEnabled is set, the
 * matching rows of the sync table also get their stamp raised to the newest stamp among the
 * received boxes.
 */
package app.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.cyrotia.model.Business;
import com.cyrotia.model.Comment;
import com.cyrotia.model.DataBox;
import com.cyrotia.model.Destination;
import com.cyrotia.model.Journal;
import com.cyrotia.model.NodeTree;
import com.cyrotia.model.ObjBox;
import com.cyrotia.model.ObjGr;
import com.cyrotia.model.ObjRq;
import com.cyrotia.model.SPoi;
import com.cyrotia.model.ads.AdsAction;
import com.cyrotia.model.ads.AdsCampaign;
import com.cyrotia.model.ads.AdsNode;
import com.cyrotia.model.user.User;
import com.cyrotia.model.user.UserIdentification;
import com.cyrotia.mtg.model.misc.UserCoupon;
import com.cyrotia.mtg.model.misc.UserVotes;
import com.cyrotia.mtg.model.misc.WebMessage;
import com.cyrotia.mtg.model.misc.WebResp;
import com.cyrotia.mtg.model.mobile.contact.Contact;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wifimodel.Provider2;
import wifimodel.WiTicket;

public final class SyncResponseHandler extends SyncJob {

    /**
     * Builds an ObjBox key by key from a JSON object and ignores keys it doesn't know. Each key is
     * read inside its own try, so a malformed value is logged and skipped while the other fields
     * still load.
     */
    public final class ObjBoxDeserializer implements JsonDeserializer {
        private Map<String, Type> types = new HashMap();
        /**
         * These Type objects are resolved once per deserializer instance and reused for every
         * field read below.
         */
        public Type stringType = new StringTypeToken().getType();
        public Type cmdType = new CmdTypeToken().getType();
        public Type journalType = new JournalTypeToken().getType();
        public Type commentType = new CommentTypeToken().getType();
        public Type userVotesType = new UserVotesTypeToken().getType();
        public Type groupType = new GroupTypeToken().getType();

        @Override
        public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            ObjBox objBox = new ObjBox();
            // Holds the payload entry until the whole object has been read, because its target
            // type depends on the type key, which may come later in the JSON.
            Map.Entry obj = null;
            for (Map.Entry entry : jsonElement.getAsJsonObject().entrySet()) {
                String str = (String) entry.getKey();
                try {
                    if (str.equals("stamp")) {
                        // Reads the value as a primitive long. A JSON null comes back as null, so
                        // the unboxing throws, the catch below logs it, and the stamp is not set.
                        objBox.setStamp(((Long) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), Long.TYPE)).longValue());
                    } else if (str.equals("id")) {
                        String str2 = (String) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.stringType);
                        objBox.setId(str2);
                        SyncResponseHandler.log(SyncResponseHandler.this, "OBX : id : " + str2);
                    } else if (str.equals("extId")) {
                        objBox.setExtId((String) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.stringType));
                    } else if (str.equals("type")) {
                        String str3 = (String) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.stringType);
                        objBox.setType(str3);
                        SyncResponseHandler.log(SyncResponseHandler.this, "OBX : type : " + str3);
                    } else if (str.equals("status")) {
                        objBox.setStatus(((Integer) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), Integer.TYPE)).intValue());
                    } else if (str.equals("error")) {
                        objBox.setError((String) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.stringType));
                    } else if (str.equals("cmd")) {
                        objBox.setCmd((ObjRq.CMD) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.cmdType));
                    } else if (str.equals("prnType")) {
                        objBox.setPrnType((String) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.stringType));
                    } else if (str.equals("prnId")) {
                        objBox.setPrnId((String) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.stringType));
                    } else if (str.equals("journal")) {
                        objBox.setJournal((Journal) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.journalType));
                    } else if (str.equals("comment")) {
                        objBox.setComment((Comment) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.commentType));
                    } else if (str.equals("userVotes")) {
                        objBox.setUserVotes((UserVotes) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.userVotesType));
                    } else if (str.equals("group")) {
                        objBox.setGroup((ObjGr.GROUP) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.groupType));
                    } else if (str.equals("groupId")) {
                        objBox.setGroupId((String) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), this.stringType));
                    } else if (str.equals("payload")) {
                        obj = entry;
                    }
                } catch (Exception e) {
                    // Only the message is logged, and the box is still returned with whatever
                    // fields did load.
                    SyncResponseHandler.log(SyncResponseHandler.this, e.getMessage());
                    e.printStackTrace();
                }
            }
            // the payload is read last, once the type is known
            if (!(obj == null || objBox.getType() == null)) {
                // The payload type needs two lookups: ObjBox.classByType maps the type string to a
                // class, and typeByClass maps that class to a Gson Type. If either lookup gives
                // null, the payload stays unset and no error is raised.
                Class classByType = ObjBox.classByType(objBox.getType());
                Type type2 = (Type) SyncResponseHandler.typeByClass.get(classByType);
                if (!(classByType == null || type2 == null)) {
                    objBox.setPayload(jsonDeserializationContext.deserialize((JsonElement) obj.getValue(), type2));
                }
            }
            return objBox;
        }
    }

    /**
     * Fills a WebResp map from the top-level JSON object, choosing each value's type by its key.
     * Six keys get fixed types, and every other key uses the map's value type.
     */
    public final class WebRespDeserializer implements JsonDeserializer {
        @Override
        public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // Index 1 is the value type that Gson derives from WebResp's Map supertype, or Object
            // if it finds none; keys without a fixed type below use it.
            Type[] mapKeyAndValueTypes = $Gson$Types.getMapKeyAndValueTypes(type, $Gson$Types.getRawType(type));
            AbstractMap webResp = new WebResp();
            for (Map.Entry entry : jsonElement.getAsJsonObject().entrySet()) {
                SyncResponseHandler.log(SyncResponseHandler.this, "WRP :" + ((String) entry.getKey()));
                // For example, {"dataBox":{...},"foo":3} stores a DataBox under "dataBox" and uses
                // the fallback type for "foo". "ferr" becomes a HashMap from String to WebMessage
                // and "messages" an ArrayList of WebMessage. Nothing is caught here, so one bad
                // value aborts the whole parse.
                Object deserialize = ((String) entry.getKey()).equals("dataBox") ? (DataBox) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), SyncResponseHandler.dataBoxType) : ((String) entry.getKey()).equals("userIdentification") ? (UserIdentification) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), SyncResponseHandler.userIdentificationType) : ((String) entry.getKey()).equals("wiTicket") ? (WiTicket) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), SyncResponseHandler.wiTicketType) : ((String) entry.getKey()).equals("user") ? (User) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), SyncResponseHandler.userType) : ((String) entry.getKey()).equals("ferr") ? (Map) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), SyncResponseHandler.ferrMapType) : ((String) entry.getKey()).equals("messages") ? (List) jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), SyncResponseHandler.messagesType) : jsonDeserializationContext.deserialize((JsonElement) entry.getValue(), mapKeyAndValueTypes[1]);
                webResp.put(entry.getKey(), deserialize);
            }
            return webResp;
        }
    }

    /**
     * Maps a payload class to the generic Type that Gson needs. ObjBoxDeserializer consults it
     * after ObjBox.classByType, so a class missing from these fifteen entries never gets a
     * payload.
     */
    public static HashMap typeByClass = new HashMap();
    static {
        typeByClass.put(User.class, new TypeToken<User>() {
        }.getType());
        typeByClass.put(SPoi.class, new TypeToken<SPoi>() {
        }.getType());
        typeByClass.put(Destination.class, new TypeToken<Destination>() {
        }.getType());
        typeByClass.put(Business.class, new TypeToken<Business>() {
        }.getType());
        typeByClass.put(Journal.class, new TypeToken<Journal>() {
        }.getType());
        typeByClass.put(Comment.class, new TypeToken<Comment>() {
        }.getType());
        typeByClass.put(Contact.class, new TypeToken<Contact>() {
        }.getType());
        typeByClass.put(NodeTree.class, new TypeToken<NodeTree>() {
        }.getType());
        typeByClass.put(UserVotes.class, new TypeToken<UserVotes>() {
        }.getType());
        typeByClass.put(WiTicket.class, new TypeToken<WiTicket>() {
        }.getType());
        typeByClass.put(Provider2.class, new TypeToken<Provider2>() {
        }.getType());
        typeByClass.put(UserCoupon.class, new TypeToken<UserCoupon>() {
        }.getType());
        typeByClass.put(AdsCampaign.class, new TypeToken<AdsCampaign>() {
        }.getType());
        typeByClass.put(AdsNode.class, new TypeToken<AdsNode>() {
        }.getType());
        typeByClass.put(AdsAction.class, new TypeToken<AdsAction>() {
        }.getType());
    }
    /**
     * Fixed Types for the keys that WebRespDeserializer treats specially, each built once when the
     * class loads.
     */
    public static Type dataBoxType = new TypeToken<DataBox>() {
    }.getType();
    public static Type userIdentificationType = new TypeToken<UserIdentification>() {
    }.getType();
    public static Type wiTicketType = new TypeToken<WiTicket>() {
    }.getType();
    public static Type userType = new TypeToken<User>() {
    }.getType();
    public static Type ferrMapType = new TypeToken<HashMap<String, WebMessage>>() {
    }.getType();
    public static Type messagesType = new TypeToken<ArrayList<WebMessage>>() {
    }.getType();
    /**
     * Off by default. While it is false, parseResponse stores the objects but leaves the sync
     * table untouched.
     */
    public boolean syncEnabled = false;

    public SyncResponseHandler(Handler handler, int i) {
        super(handler, i);
    }

    /**
     * Writes the message to the Android debug log under the "TskObjects" tag; the handler argument
     * does not change the output.
     */
    public static void log(SyncResponseHandler handler, String message) {
        Log.d("TskObjects", message);
    }

    @Override
    public final boolean parseResponse(SyncTask taskOb, InputStream inputStream) {
        // A new builder is made on each call, starting from ObjectDatabase's settings. The inner
        // deserializers are created here because each one needs this handler instance for its log
        // calls.
        GsonBuilder newCacheGsonBuilder = ObjectDatabase.gsonBuilder();
        newCacheGsonBuilder.registerTypeAdapter(WebResp.class, new WebRespDeserializer());
        newCacheGsonBuilder.registerTypeAdapter(ObjBox.class, new ObjBoxDeserializer());
        newCacheGsonBuilder.setDateFormat("yyyy-MM-dd");
        // Reads the whole stream at once, and a malformed reply throws out of this method instead
        // of returning false.
        taskOb.response = newCacheGsonBuilder.create().fromJson(new InputStreamReader(inputStream), WebResp.class);
        // If the reply has no dataBox, box stays null and the method still returns true.
        taskOb.box = (DataBox) taskOb.response.get("dataBox");
        if (taskOb.box != null) {
            // The objects are stored before any stamp bookkeeping, so they are saved even when
            // syncEnabled is false.
            ObjectDatabase.instance.putObjects(taskOb.box.getObjects(), false);
            // raise the stored sync stamps of the requested groups to the newest received ones
            if (this.syncEnabled) {
                SQLiteOpenHelper objectDatabase = ObjectDatabase.instance;
                DataBox dataBox = taskOb.box;
                Map hashMap = new HashMap();
                String str = "";
                int i = 0;
                // Stamp bookkeeping runs only when the reply echoes back the request with at least
                // one group and a command, and also carries at least one object.
                if (!(dataBox == null || dataBox.getObjRequest() == null || dataBox.getObjects() == null || dataBox.getObjects().size() == 0)) {
                    ObjRq objRequest2 = dataBox.getObjRequest();
                    if (!(objRequest2.getGroups() == null || objRequest2.getGroups().size() == 0)) {
                        if (objRequest2.getCmd() != null) {
                            String str5;
                            List<String> selectionArgs = new ArrayList<>();
                            // For example, two groups, the first without an id and the second with
                            // id "42", give SELECT * FROM sync WHERE (( ogroup=? ) or ( ogroup=?
                            // and oid=?)) with the arguments [group1, group2, "42"].
                            String str3 = "SELECT * FROM sync WHERE (";
                            for (ObjGr objGr2 : objRequest2.getGroups()) {
                                if (i > 0) {
                                    str3 = str3 + " or ";
                                }
                                str3 = str3 + "( ogroup=? ";
                                // Arguments are added in the same order as the placeholders, and
                                // the id is added only when an oid clause is written.
                                selectionArgs.add(String.valueOf(objGr2.getGroup()));
                                if (objGr2.getId() == null || objGr2.getId().length() == 0) {
                                    str5 = str;
                                } else {
                                    str5 = "and oid=?";
                                    selectionArgs.add(objGr2.getId());
                                }
                                str3 = str3 + str5 + ")";
                                i++;
                            }
                            String str4 = (str3 + ")");
                            SQLiteDatabase readableDatabase = objectDatabase.getReadableDatabase();
                            Cursor rawQuery = readableDatabase.rawQuery(str4, selectionArgs.toArray(new String[0]));
                            // Indexes the matched sync rows by url:response, reading a null
                            // response as empty, so that the group key built from each box below
                            // can find them.
                            HashMap hashMap2 = new HashMap();
                            while (rawQuery.moveToNext()) {
                                RequestItem requestItem = new RequestItem();
                                ObjectDatabase.readObjRef(rawQuery, requestItem);
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append(requestItem.url);
                                stringBuilder.append(":");
                                StringBuilder append = stringBuilder.append(requestItem.response != null ? requestItem.response : "");
                                hashMap2.put(append.toString(), requestItem);
                            }
                            for (ObjBox objBox2 : dataBox.getObjects()) {
                                // A box without a positive stamp cannot advance any row.
                                if (objBox2.getStamp() > 0) {
                                    StringBuilder append3 = new StringBuilder(objBox2.getGroup().name()).append(":");
                                    // For a PRV or CMN box, or a box with no group id, the key is
                                    // the group name alone, e.g. "PRV:". Other boxes append the
                                    // id, so a group with id "7" gives its name followed by ":7".
                                    if (!(objBox2.getGroupId() == null || objBox2.getGroup() == ObjGr.GROUP.PRV || objBox2.getGroup() == ObjGr.GROUP.CMN)) {
                                        append3.append(objBox2.getGroupId());
                                    }
                                    RequestItem requestItem2 = (RequestItem) hashMap2.get(append3.toString());
                                    // Stamps are only ever raised. With a stored 300 and boxes
                                    // stamped 500 and then 400, the stamp becomes 500 and stays
                                    // there. hashMap is used as a set of the rows that changed.
                                    if (requestItem2 != null && (requestItem2.startTime == 0 || requestItem2.startTime < objBox2.getStamp())) {
                                        requestItem2.startTime = objBox2.getStamp();
                                        hashMap.put(requestItem2, "");
                                    }
                                }
                            }
                            // Nothing is written unless at least one stamp rose.
                            if (hashMap.size() > 0) {
                                objectDatabase.getWritableDatabase();
                                for (RequestItem requestItem3 : (Set<RequestItem>) hashMap.keySet()) {
                                    // The new stamp is put into the SQL text as a number, while
                                    // group and id are bound from url and response, in the same
                                    // roles they play in the lookup key. Each updated row also
                                    // gets status 2.
                                    String sb = "update sync set stamp=" + requestItem3.startTime + ", status=2 where ogroup=? and oid=?";
                                    String str6 = requestItem3.url;
                                    String str7 = requestItem3.response != null ? requestItem3.response : "";
                                    readableDatabase.execSQL(sb, new String[]{str6, str7});
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        // Returns true whether or not a dataBox arrived; failure shows up only as a thrown
        // exception.
        return true;
    }
}
