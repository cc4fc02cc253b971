/*
 * Uploads the comments of one header to the server and then updates the local comment database to
 * match. onPreExecute parses the change time from headerKey, decides whether the UserDb semaphore
 * is needed, and creates pendingKeys. doInBackground sends each DataBox and records, in
 * pendingKeys, the keys whose push the server confirmed without error. onPostExecute, on the UI
 * thread, turns those keys into local deletes and sync flags, marks or removes the header when the
 * counts add up, and in all cases clears the REST-running flag if this task set it.
 */
package app.tasks2;

import android.os.AsyncTask;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.sqllite.CommentDB;
import com.cyrotia.model.Comment;
import com.cyrotia.model.DataBox;
import com.cyrotia.model.ObjBox;
import com.cyrotia.model.ObjRq;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.state.AppState;
import logging.Logger2;
import org.apache.commons.io.IOUtils;

public final class TaskSendCommentsToSQLServer extends AsyncTask<Void,Void,Object> {
    /**
     * Computed once when the class loads. It ends with a separator, so a comment key can be
     * appended directly to form a media file path.
     */
    public static String commentsDir=AppState.getStoragePath()+ File.separator + "comments"+File.separator;

    /**
     * Maps each comment key to the request box that is sent for it. onPostExecute also reads it by
     * key.
     */
    public Map<String, DataBox> comments;
    public String headerKey;
    /**
     * The number of items the header should hold. It is compared against the database row count
     * before anything is removed or marked as synced.
     */
    public int expectedItems;
    public boolean restRunning;
    public boolean needsSemaphore=false;//detect it pre run
    //
    public TaskSendCommentsToSQLServer(Map<String, DataBox> comments,String headerKey,int expectedItems,boolean restRunning){
        this.comments=comments;
        this.headerKey=headerKey;
        this.expectedItems=expectedItems;
        this.restRunning=restRunning;
    }

    /**
     * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground. It stays null if onPreExecute failed, and then nothing is sent.
     */
    public ArrayList pendingKeys;

    @SuppressWarnings("deprecation")
    @Override
    public final Object doInBackground(Void[] args) {
        final String result="Executed TaskSendCommentsToSQLServer";
        try {
            if(pendingKeys!=null) {
                try {
                    for (Map.Entry<String, DataBox> kvp : comments.entrySet()) {
                        try {
                            String key = kvp.getKey();
                            DataBox val = kvp.getValue();
                            // The token is read again for each comment, so each request uses the
                            // current stored token.
                            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                            ResponseData serverRsp;
                            // A delete request goes straight to the large-object upload. Every
                            // other command tries multipart first.
                            if (val.getObjRequest().getCmd().name().equals("del")) {
                                serverRsp = HttpRequestHelper.sendPostRequestWithLargeObjectViaFile("https://tours.example/rest/ds/putdata", val);
                            } else {
                                // A null response means the multipart upload failed, and the
                                // fallback below is used.
                                serverRsp = HttpRequestHelper.sendPostRequestWithMultipart(val, key);
                                if (serverRsp == null) {
                                    // multipart upload failed: attach the media file to the comment and post it as a large object
                                    FileInputStream fis=null;
                                    try{
                                        // Only the first object of the box is read, and it must be
                                        // an ObjBox holding the comment. Photos are read from key
                                        // plus "-tablet.jpg". Audio and video are read from key
                                        // plus ".mp4". Any other type is posted without an
                                        // attached file.
                                        Comment myComment = ((ObjBox) val.getObjects().get(0)).getComment();
                                        if(myComment.getType()== com.cyrotia.model.Comment.TYPE.photo) {
                                            String mediaPath = commentsDir+key + "-tablet.jpg";
                                            fis = new FileInputStream(mediaPath);
                                            byte[] data=IOUtils.toByteArray(fis);
                                            myComment.setPhoto(UserDb.makeImageFile(key,data,data.length));
                                        }
                                        else if(myComment.getType()== Comment.TYPE.audio){
                                            String mediaPath = commentsDir+key+".mp4";
                                            fis=new FileInputStream(mediaPath);
                                            byte[] data=IOUtils.toByteArray(fis);
                                            myComment.setAudio(UserDb.makeAudioFile(key,data,data.length));
                                        }
                                        else if(myComment.getType()== Comment.TYPE.video){
                                            String mediaPath = commentsDir+key+".mp4";
                                            fis=new FileInputStream(mediaPath);
                                            byte[] data=IOUtils.toByteArray(fis);
                                            myComment.setVideo(UserDb.makeVideoFile(key,data,data.length));
                                        }
                                        serverRsp = HttpRequestHelper.sendPostRequestWithLargeObjectViaFile("https://tours.example/rest/ds/putdata", val);
                                    }
                                    catch(Exception er){
                                        // On failure, serverRsp stays null and the key is not
                                        // confirmed. The other comments are still sent.
                                        Logger2.error("TaskSendCommentsToSQLServer","Exception!!!",er);
                                    }finally{
                                        if(fis!=null){
                                            fis.close();
                                        }
                                    }
                                }
                            }
                            // the key is kept only if the server confirmed a push of the comment without error
                            if (serverRsp != null) {
                                Map<String, Object> map = serverRsp.getBody();
                                if (map != null && map.get("dataBox") != null) {
                                    Map<String, Object> dataBoxMap = (Map<String, Object>) map.get("dataBox");
                                    Object object = dataBoxMap.get("objects");
                                    // A response without objects leaves the key unconfirmed and
                                    // moves on to the next comment.
                                    if (object == null) continue;
                                    List<Object> objectList = (List<Object>) object;
                                    for (int i = 0; i < objectList.size(); i++) {
                                        Map<String, Object> objDataMap = (Map<String, Object>) objectList.get(i);
                                        String errorDataType = (String) objDataMap.get("type");
                                        if (objDataMap.get("status") != null) {
                                            if (errorDataType != null && errorDataType.equals("Comment")) {
                                                String cmd = (String) objDataMap.get("cmd");
                                                // Only a Comment object with a status, the push
                                                // command and no error confirms the key. The break
                                                // stops the key from being added twice for one
                                                // response.
                                                if (cmd != null && cmd.equals("push") && objDataMap.get("error") == null) {
                                                    pendingKeys.add(key);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception er) {
                            Logger2.error("TaskSendCommentsToSQLServer","Exception!!!",er);
                        }
                    }
                    //
                }
                catch(Exception er){
                    Logger2.error("TaskSendCommentsToSQLServer","Exception!!!",er);
                }
            }
        }
        catch(Exception er){
            Logger2.error("TaskSendCommentsToSQLServer","Exception!!!",er);
        }

        return result;
    }
    //runs on UI thread
    @Override
    public final void onPostExecute(Object result) {
        try {
            if(needsSemaphore) {
                // The semaphore is held across all the database changes below and released in the
                // finally block. It is taken only when onPreExecute found the change time to be
                // today.
                UserDb.getInstance(AGApplication.appContext).semaphore.acquire();
            }
            //item updates:
            if(pendingKeys!=null && !pendingKeys.isEmpty()) {
                CommentDB db = CommentDB.getInstance();
                HashSet<String> sqliteUpdates = new HashSet<String>();
                HashSet<String> sqliteDeletes = new HashSet<String>();
                boolean isMisMatch = false;
                boolean pushDeleted = false;
                for (Object pendingKey : pendingKeys) {
                    String key = (String) pendingKey;
                    try {
                        DataBox val = comments.get(key);
                        // A key with no local comment is put in neither set. It then counts
                        // against the totals below, so the header is not marked as synced.
                        com.cyrotia.audioguide.data.couch.data.Comment cmnt = db.getComment(key);
                        if (cmnt != null) {
                            if (val.getObjRequest().getCmd() == ObjRq.CMD.push) {
                                // A comment that the user deleted locally is not marked as synced.
                                // This also blocks syncing of the header.
                                if (cmnt.isDeletedByUser()) {
                                    pushDeleted = true;
                                    continue;
                                }
                                sqliteUpdates.add(cmnt.getId());
                            }
                            else if (val.getObjRequest().getCmd() == ObjRq.CMD.del) {
                                sqliteDeletes.add(key);
                            } else {
                                sqliteUpdates.add(cmnt.getId());
                            }
                        }
                    } catch (Exception er) {
                        Logger2.error("TaskSendCommentsToSQLServer", "Exception!!!", er);
                        // Any failure while matching a key also blocks syncing of the header.
                        isMisMatch = true;
                    }
                }
                long rows = db.getItemsNbrForHeader(headerKey);
                // Example: with 3 rows, 3 expected items and 3 confirmed deletes, the header and
                // all its items go at once. With 3 rows, 2 updates and 1 delete, the header is
                // synced only if every comment was confirmed and nothing was flagged.
                if (rows == sqliteDeletes.size() && rows == expectedItems) {
                    // every item of the header was deleted
                    db.deleteCommentHeaderAndAllItsItems(headerKey);
                } else {
                    db.deleteCommentItems(sqliteDeletes);
                    db.syncCommentItems(sqliteUpdates, "true");
                    // mark the header as synced only when all of its items went through
                    if (rows == sqliteUpdates.size()+sqliteDeletes.size() && rows == expectedItems
                            && pendingKeys.size() == comments.size() && !pushDeleted && !isMisMatch) {
                        db.syncCommentHeader(headerKey, "true");
                    }
                }
            }
        }
        catch(Exception er){
            Logger2.error("TaskSendCommentsToSQLServer","Exception!!!",er);
        }finally{
            if(needsSemaphore){
                UserDb.getInstance(AGApplication.appContext).semaphore.release();
            }
            if(restRunning){
                // Cleared in finally, so the flag is reset even when the database work throws.
                AppData.getInstance().setUserPushPullViaRestRunning(false);
            }
        }
    }
    @Override
    public final void onProgressUpdate(Void[] values) {
    }
    @Override
    public final void onPreExecute() {
        try {
            // headerKey must contain "_" followed by a millisecond number. For example, "h_12345"
            // yields 12345. If parsing fails, pendingKeys stays null and nothing is uploaded.
            String lastChangeTime=headerKey.split("_")[1];
            long changeMillis=Long.parseLong(lastChangeTime);
            UserDb.getInstance(AGApplication.appContext);
            if(UserDb.isDayToday(changeMillis)){
                needsSemaphore=true;
            }

            pendingKeys =new ArrayList();
        }
        catch(Exception er){
            Logger2.error("TaskSendCommentsToSQLServer","Exception!!!",er);
        }
    }
}
