/*
 * Keeps each user's quiz state in a local SQLite database and syncs it with a REST server. Most
 * records go into paired tables: a "local" table holds what the user has done, and a "server"
 * table queues the same record until it is uploaded. Each upload method reads a server table,
 * posts it from a freshly started HandlerThread, and clears or removes the queued rows only when
 * the returned holder is non-null and its response code is null. sendNodesQuestionsToServer drives
 * a full sync by scanning table names, sending per-node answers and prize records, then the
 * skipped nodes. loadQuestionnaireFromServer works in reverse: it fetches the user's node answers,
 * writes local-only skip, prize and answer records so they are not queued again, and grades the
 * restored answers.
 */
package com.cyrotia.audioguide.data.questions;

import android.os.Handler;
import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.data.sqllite.SQLiteHelper;
import com.cyrotia.audioguide.ui.activities.QuestionsActivity;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.mtg.model.hotel.QuestionAnswer;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class QuestionsHelper {
    /**
     * Names ending in "_" are prefixes; a username or node id is appended to them to form one
     * table per user or per node.
     */
    public static final String SERVER_QUESTIONS_INFO_TABLE_NAME = "serverQuestionsInfo";
    public static final String SERVER_SKIPPED_INFO_TABLE_NAME = "serverSkippedInfo_";
    public static final String LOCAL_SKIPPED_INFO_TABLE_NAME = "localSkippedInfo_";
    public static final String LOCAL_ANSWERED_INFO_TABLE_NAME = "localAnsweredInfo_";
    public static final String LOCAL_PRIZED_RECEIVED_INFO_TABLE_NAME = "localPrizeInfoForNode_";
    public static final String SERVER_PRIZED_RECEIVED_INFO_TABLE_NAME = "serverPrizeInfoForNode_";
    public static final String LOCAL_QUESTIONS_INFO_TABLE_NAME = "localQuestionsInfo";
    /**
     * sendNodesQuestionsToServer splits names built on this prefix at "_" and needs exactly two
     * parts, so only node ids without "_" are found again.
     */
    public static final String PREFIX_SERVER_FOR_NODE = "serverQuestionsInfoForNode_";
    public static final String PREFIX_LOCAL_FOR_NODE = "localQuestionsInfoForNode_";
    private static final String TAG = "QuestionsHelper";
    /**
     * Base URL for every request below; each request path adds the username and, for node
     * requests, the node id.
     */
    private static final String HOST = "https://myguide.example";

    /**
     * Uploads the whole global server questions table to the partner profile endpoint. The
     * emptiness check on the calling thread avoids starting a thread for nothing. The table is
     * read again on the worker, so what is sent is the content at send time.
     */
    public static void sendQuestionsToServer() {
        if (!AppState.isConnectionUsable()) {
            return;
        }
        final String dpPath = ResourceProvider.getLocalQuestionsInfoDBPath();
        if (SQLiteHelper.getAllItemsFromTable(dpPath, SERVER_QUESTIONS_INFO_TABLE_NAME, Question.class).isEmpty()) {
            return;
        }
        // Each call starts its own HandlerThread; the posted runnable runs on that thread's
        // looper.
        HandlerThread sendInfoTread = new HandlerThread("sendQuestionsInfoTread");
        sendInfoTread.start();

        Handler sendHandler = new Handler(sendInfoTread.getLooper());
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Question> questions = SQLiteHelper.getAllItemsFromTable(dpPath, SERVER_QUESTIONS_INFO_TABLE_NAME, Question.class);
                // The token is set through a static setter right before the request, since every
                // upload here goes through the same static HttpRequestHelper.
                HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                ResponseHolder responseData = HttpRequestHelper.sendHttpRequest(HOST + "/rest/user/partnerProfile/" + AppPreferences.instance.getUsername(), questions.values(), ResponseData[].class);
                if (responseData != null) {
                    // Both conditions must hold before the queue is cleared; a null holder or any
                    // non-null code leaves the rows for the next attempt.
                    if (responseData.getResponseCode() == null) {
                        SQLiteHelper.clearTable(dpPath, SERVER_QUESTIONS_INFO_TABLE_NAME);
                    }
                }
            }
        });
    }

    /**
     * Uploads one node's queued answers to the node answers endpoint. Unlike
     * sendQuestionsToServer, the rows are read once on the calling thread, and connectivity is not
     * checked here; sendNodesQuestionsToServer checks it before it calls this method.
     */
    public static void sendNodeQuestionsToServer(final String nodeId) {
        final String dpPath = ResourceProvider.getLocalQuestionsInfoDBPath();
        final Map<String, Question> questions = SQLiteHelper.getAllItemsFromTable(dpPath, PREFIX_SERVER_FOR_NODE+nodeId, Question.class);
        if (questions.isEmpty()) {
            return;
        }
        HandlerThread sendInfoTread = new HandlerThread("sendNodeQuestionsInfoTread");
        sendInfoTread.start();

        Handler sendHandler = new Handler(sendInfoTread.getLooper());
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any exception is logged and swallowed, so one failing node does not affect the
                // others.
                try {
                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                    ResponseHolder responseData = HttpRequestHelper.sendHttpRequest(HOST + "/rest/user/nodeAnswers/" + AppPreferences.instance.getUsername() + "/" + nodeId, questions.values(), ResponseData[].class);
                    if (responseData != null) {
                        if (responseData.getResponseCode() == null) {
                            SQLiteHelper.clearTable(dpPath, PREFIX_SERVER_FOR_NODE + nodeId);
                        }
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "Exception!!!", e);
                } finally {
                    // Quitting the looper in finally ends the thread after this single task,
                    // whether it succeeded or failed.
                    sendInfoTread.quit();
                }

            }
        });
    }

    /**
     * Entry point for a full upload. It needs a loaded container with hotelInfo because each node
     * id found in a table name is checked against it. Nothing happens offline or when the database
     * file does not exist yet.
     */
    public static void sendNodesQuestionsToServer() {
        if (AppData.getInstance().getContainer() == null || AppData.getInstance().getContainer().hotelInfo == null) {
            return;
        }
        if (!AppState.isConnectionUsable()) {
            return;
        }
        if (!new File(ResourceProvider.getLocalQuestionsInfoDBPath()).exists()) {
            return;
        }
        List<String> tables = SQLiteHelper.listOfTableNames(ResourceProvider.getLocalQuestionsInfoDBPath());
        if (tables.isEmpty()) {
            return;
        }
        for (String item: tables) {
            // Example: "serverQuestionsInfoForNode_abc" splits into ["serverQuestionsInfoForNode",
            // "abc"], so node "abc" is sent if hotelInfo knows it.
            if (item != null && item.contains(PREFIX_SERVER_FOR_NODE)) {
                String [] splitedName = item.split("_");
                if (splitedName.length == 2) {
                    if (AppData.getInstance().getContainer().hotelInfo.getNodeById(splitedName[1]) != null) {
                        sendNodeQuestionsToServer(splitedName[1]);
                    }
                }
            } else if (item != null && item.contains(SERVER_PRIZED_RECEIVED_INFO_TABLE_NAME)) {
                String [] splitedName = item.split("_");
                if (splitedName.length == 2) {
                    if (AppData.getInstance().getContainer().hotelInfo.getNodeById("systemquizsummary-" + splitedName[1]) != null) {
                        sendPrizedReceivedToServer(splitedName[1]);
                    }
                }
            }
        }
        // Skipped nodes are sent after the loop, whether or not any table matched.
        sendSkippedNodesToServer();
    }

    /**
     * Reports that the prize for a node was received. nodeId may be a full id or just its suffix;
     * the local table uses the part after the last '-'. Example: "systemquizsummary-42" uses table
     * suffix "42", while the URL keeps the full id. A '-' at index 0 is not treated as a
     * separator.
     */
    public static void sendPrizedReceivedToServer(final String nodeId) {
        int index = nodeId.lastIndexOf("-");
        String nodeIdForLocalDb = nodeId;
        if (index > 0) {
            nodeIdForLocalDb = nodeId.substring(index+1);
        }
        final String dpPath = ResourceProvider.getLocalQuestionsInfoDBPath();
        final String fNodeIdForLocalDb = nodeIdForLocalDb;
        boolean tableExists = false;
        // Sends only when a queued prize table exists for this node; without it there is nothing
        // to confirm.
        for (String tableName : SQLiteHelper.listOfTableNames(dpPath)) {
            if (tableName != null) {
                if (tableName.equals(SERVER_PRIZED_RECEIVED_INFO_TABLE_NAME + nodeIdForLocalDb)) {
                    tableExists = true;
                    break;
                }
            }
        }

        if (!tableExists) {
            return;
        }
        HandlerThread sendInfoTread = new HandlerThread("sendPrizedReceivedInfoTread");
        sendInfoTread.start();

        Handler sendHandler = new Handler(sendInfoTread.getLooper());
        sendHandler.post(() -> {
            try {
                // The payload is always question "1" with selected answer "1".
                // loadQuestionnaireFromServer reads exactly that pair back as a received prize.
                Question question = new Question();
                question.setId("1");
                ArrayList<String> selected = new ArrayList<>();
                selected.add("1");
                question.setSelectedAnswerIds(selected);

                Map<String, Question> questions = new HashMap<>();
                questions.put("1", question);

                HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                ResponseHolder responseData = HttpRequestHelper.sendHttpRequest(HOST + "/rest/user/nodeAnswers/" + AppPreferences.instance.getUsername() + "/" + nodeId, questions.values(), ResponseData[].class);
                if (responseData != null) {
                    if (responseData.getResponseCode() == null) {
                        // The table cleared is named with the suffix id, not the full id that went
                        // into the URL.
                        SQLiteHelper.clearTable(dpPath, SERVER_PRIZED_RECEIVED_INFO_TABLE_NAME + fNodeIdForLocalDb);
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Exception!!!", e);
            } finally {
                sendInfoTread.quit();
            }

        });
    }

    /**
     * Writes the skip to the user's local table and queues the same value in the user's server
     * table for upload.
     */
    public static void addToSkippedTable(String nodeId, String value) {
        SQLiteHelper.saveItemToSkipTable(ResourceProvider.getLocalQuestionsInfoDBPath(), LOCAL_SKIPPED_INFO_TABLE_NAME + AppPreferences.instance.getUsername(), value, nodeId);
        SQLiteHelper.saveItemToSkipTable(ResourceProvider.getLocalQuestionsInfoDBPath(), SERVER_SKIPPED_INFO_TABLE_NAME + AppPreferences.instance.getUsername(), value, nodeId);
    }

    /**
     * Writes the local skip table only; used when restoring from the server so the entry is not
     * sent back.
     */
    private static void addToSkippedTableLocally(String nodeId, String value) {
        SQLiteHelper.saveItemToSkipTable(ResourceProvider.getLocalQuestionsInfoDBPath(), LOCAL_SKIPPED_INFO_TABLE_NAME + AppPreferences.instance.getUsername(), value, nodeId);
    }

    /**
     * Answered status goes only to the local table; no server copy is queued.
     */
    public static void addToAnsweredTable(String nodeId, String value) {
        SQLiteHelper.saveItemToAnswerTable(ResourceProvider.getLocalQuestionsInfoDBPath(), LOCAL_ANSWERED_INFO_TABLE_NAME + AppPreferences.instance.getUsername(), value, nodeId);
    }

    /**
     * Both prize tables are keyed by nodeId. The server one is what sendNodesQuestionsToServer and
     * sendPrizedReceivedToServer look for.
     */
    public static void addToPrizeReceivedTable(String nodeId, String value) {
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalQuestionsInfoDBPath(), LOCAL_PRIZED_RECEIVED_INFO_TABLE_NAME + nodeId, value, nodeId);
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalQuestionsInfoDBPath(), SERVER_PRIZED_RECEIVED_INFO_TABLE_NAME + nodeId, value, nodeId);
    }

    /**
     * Local only, with the fixed value "1"; used when the server already reported the prize.
     */
    private static void addToPrizeReceivedTableLocally(String nodeId) {
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalQuestionsInfoDBPath(), LOCAL_PRIZED_RECEIVED_INFO_TABLE_NAME + nodeId, "1", nodeId);
    }

    /**
     * Posts the upload of one skipped node once the user's server skip queue holds any entry.
     * answerId is forwarded as the question id of the skip record. The thread name carries the
     * node id.
     */
    public static void sendSkippedNodeToServer(String nodeId, String answerId) {
        if (!AppState.isConnectionUsable()) {
            return;
        }
        String username = AppPreferences.instance.getUsername();
        final String dpPath = ResourceProvider.getLocalQuestionsInfoDBPath();
        Map<String, String> skippedItems = SQLiteHelper.getAllItemsFromSkipTable(dpPath, SERVER_SKIPPED_INFO_TABLE_NAME + username);
        if (skippedItems.isEmpty()) {
            return;
        }
        HandlerThread sendInfoTread = new HandlerThread("sendSkippedInfoTread" + nodeId);
        sendInfoTread.start();

        Handler sendHandler = new Handler(sendInfoTread.getLooper());
        sendHandler.post(() -> sendSkippedAnswerToServer(dpPath, username, nodeId, answerId));
    }

    /**
     * Public entry to sendSkippedAnswer for callers that already have the database path and
     * username.
     */
    public static void sendSkippedAnswerToServer(String dpPath, String username, String nodeKey, String questionId) {
        sendSkippedAnswer(dpPath, username, nodeKey, questionId);
    }

    /**
     * Public entry to sendSkippedNodesOfUser with an explicit path and username.
     */
    public static void sendSkippedNodesForUser(String dpPath, String username) {
        sendSkippedNodesOfUser(dpPath, username);
    }

    /**
     * Checks connectivity and that the server skip queue is non-empty, then posts a
     * QuestionsRunnable with the database path, the username and 0 on a new thread.
     */
    private static void sendSkippedNodesToServer() {
        if (!AppState.isConnectionUsable()) {
            return;
        }
        String username = AppPreferences.instance.getUsername();
        final String dpPath = ResourceProvider.getLocalQuestionsInfoDBPath();
        Map<String, String> skippedItems = SQLiteHelper.getAllItemsFromSkipTable(dpPath, SERVER_SKIPPED_INFO_TABLE_NAME + username);
        if (skippedItems.isEmpty()) {
            return;
        }
        HandlerThread sendInfoTread = new HandlerThread("sendSkippedInfoTread");
        sendInfoTread.start();

        Handler sendHandler = new Handler(sendInfoTread.getLooper());
        sendHandler.post(new QuestionsRunnable(dpPath, username, 0));
    }

    /**
     * Sends a skip record for nodeKey only, as question questionId with the single selected id
     * "-1". Entries whose value starts with "canceled" are passed over. The loop stops at the
     * first matching key whether or not the request succeeded. Removal is by nodeKey and happens
     * only when the response code is null.
     */
    private static void sendSkippedAnswer(String dpPath, String username, String nodeKey, String questionId) {
        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
        Map<String, String> skippedItems = SQLiteHelper.getAllItemsFromSkipTable(dpPath, SERVER_SKIPPED_INFO_TABLE_NAME + username);
        for (Map.Entry<String, String> skippedItem: skippedItems.entrySet()) {
            if (skippedItem.getKey() != null && skippedItem.getValue() != null) {
                // "canceled" values are written by checkAnswerForCorrectness when a skipped node
                // turns out to be answered.
                if (skippedItem.getValue().startsWith("canceled")) {
                    continue;
                }
                if (skippedItem.getKey().equals(nodeKey)) {
                    Question question = new Question();
                    question.setId(questionId);
                    ArrayList<String> selected = new ArrayList<>();
                    selected.add("-1");
                    question.setSelectedAnswerIds(selected);
                    Map<String, Question> questions = new HashMap<>();
                    questions.put(questionId, question);
                    ResponseHolder responseData = HttpRequestHelper.sendHttpRequest(HOST + "/rest/user/nodeAnswers/" + username + "/" + nodeKey, questions.values(), ResponseData[].class);
                    if (responseData != null) {
                        if (responseData.getResponseCode() == null) {
                            SQLiteHelper.removeObjectFromTable(dpPath, SERVER_SKIPPED_INFO_TABLE_NAME + username, nodeKey);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sends every queued, non-canceled skip for the user. Each node is looked up in AppData first
     * and then through GlobalSearchHelper. Nodes that cannot be found, or that have no profile
     * questions, stay in the queue.
     */
    private static void sendSkippedNodesOfUser(String dpPath, String username) {
        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
        Map<String, String> skippedItems = SQLiteHelper.getAllItemsFromSkipTable(dpPath, SERVER_SKIPPED_INFO_TABLE_NAME + username);
        for (Map.Entry<String, String> skippedItem: skippedItems.entrySet()) {
            if (skippedItem.getKey() != null && skippedItem.getValue() != null) {
                if (skippedItem.getValue().startsWith("canceled")) {
                    continue;
                }
                Node node = AppData.getInstance().getNodeById(skippedItem.getKey());
                if (node == null) {
                    List<String> nodeIds = Collections.singletonList(skippedItem.getKey());
                    List<Node> nodeList = GlobalSearchHelper.getFromDbsByIds(nodeIds);
                    if (!nodeList.isEmpty()) {
                        node = nodeList.get(0);
                    }
                }
                if (node != null) {
                    List<Question> userProfile = node.getUserProfile();
                    if (userProfile == null || userProfile.isEmpty()) {
                        continue;
                    }
                    Question question = new Question();
                    // The skip is reported against the first profile question only, with the
                    // selected id "-1"; loadQuestionnaireFromServer treats "-1" as a skip.
                    question.setId(userProfile.get(0).getId());
                    ArrayList<String> selected = new ArrayList<>();
                    selected.add("-1");
                    question.setSelectedAnswerIds(selected);
                    Map<String, Question> questions = new HashMap<>();
                    questions.put(userProfile.get(0).getId(), question);
                    ResponseHolder responseData = HttpRequestHelper.sendHttpRequest(HOST + "/rest/user/nodeAnswers/" + username + "/" + skippedItem.getKey(), questions.values(), ResponseData[].class);
                    if (responseData != null) {
                        if (responseData.getResponseCode() == null) {
                            SQLiteHelper.removeObjectFromTable(dpPath, SERVER_SKIPPED_INFO_TABLE_NAME + username, node.getId());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Grades the answers stored for a node and records the outcome in the local answered table.
     * Stored selections from the node's local question table are first applied to its profile
     * questions. Each question then gets a state from 0 to 2, as listed below.
     */
    private static void checkAnswerForCorrectness(Node node) {
        if (node == null) {
            return;
        }
        // per question: 0 - no valid answer, 1 - answered correctly, 2 - answered wrong
        Map<String, Integer> answersCorrectness = new HashMap<>();
        List<Question> userProfile = node.getUserProfile();
        QuestionsActivity.applySelectedAnswers(userProfile, getQuestions(PREFIX_LOCAL_FOR_NODE + node.getId()));

        boolean allFailed = true;
        boolean isCorrect;

        // For each valid answer, state 0 becomes 1, and a valid answer that is not chosen forces
        // 2; any chosen invalid answer also forces 2. Once a question is at 2, it never drops back
        // to 1. Example: valid A and B, invalid C, user picks A and C gives 1, then 2 at B, and
        // stays 2. A question with no valid answer is reset to 0.
        for (Question question: userProfile) {
            if (answersCorrectness.get(question.getId()) == null) {
                answersCorrectness.put(question.getId(), 0);
            }
            isCorrect = false;
            if (question.isMultiselect()) {
                for (QuestionAnswer answer : question.getAnswers()) {
                    // Multiselect compares the string form of each answer id with every selected
                    // id.
                    boolean isChosed = question.getSelectedAnswerIds().contains(answer.getId() + "");

                    Integer previousState = answersCorrectness.get(question.getId());
                    if (answer.isValid()) {
                        if (previousState == null || previousState == 0) {
                            answersCorrectness.put(question.getId(), 1);
                        }
                        if (!isChosed) {
                            answersCorrectness.put(question.getId(), 2);
                        }
                        isCorrect = true;
                        allFailed = false;
                    } else {
                        if (isChosed) {
                            answersCorrectness.put(question.getId(), 2);
                        }
                    }
                }
                if (!isCorrect) {
                    answersCorrectness.put(question.getId(), 0);
                }
            } else {
                // Single-select compares each answer id only with the first selected id; a null or
                // empty selection means nothing is chosen.
                for (QuestionAnswer answer : question.getAnswers()) {
                    Integer previousState = answersCorrectness.get(question.getId());
                    boolean isChosed = false;
                    if (question.getSelectedAnswerIds() != null) {
                        if (!question.getSelectedAnswerIds().isEmpty()) {
                            if (answer.getId().equals(question.getSelectedAnswerIds().get(0))) {
                                isChosed = true;
                            }
                        }
                    }
                    if (answer.isValid()) {
                        if (previousState == null || previousState == 0) {
                            answersCorrectness.put(question.getId(), 1);
                        }
                        if (!isChosed) {
                            answersCorrectness.put(question.getId(), 2);
                        }
                        isCorrect = true;
                        allFailed = false;
                    } else {
                        if (isChosed) {
                            answersCorrectness.put(question.getId(), 2);
                        }
                    }
                }
                if (!isCorrect) {
                    answersCorrectness.put(question.getId(), 0);
                }
            }
        }

        // A node that is in the local skip table but was graded gets a "canceled" skip record in
        // both skip tables. This happens before the allFailed return, and the upload loops pass
        // over such records.
        if (getSkipped().get(node.getId()) != null) {
            addToSkippedTable(node.getId(), "canceled:" + System.currentTimeMillis());
        }
        // allFailed stays true only when no answer of any profile question is valid; then no
        // answered status is written.
        if (allFailed) {
            return;
        }
        boolean userFailedQuestions = false;
        for (Integer state : answersCorrectness.values()) {
            if (state == 2) {
                userFailedQuestions = true;
                break;
            }
        }
        // Any question at state 2 writes a status after the caller's "passed_with_ok" record:
        // "passed_with_fail" when getPressedAnswer() is -1, and "not_passed" when it is 0 or
        // positive. Values below -1 write nothing.
        if (userFailedQuestions) {
            if (node.getPressedAnswer() == -1) {
                addToAnsweredTable(node.getId(), "passed_with_fail:" + System.currentTimeMillis());
            } else if (node.getPressedAnswer() == 0) {
                addToAnsweredTable(node.getId(), "not_passed:" + System.currentTimeMillis());
            } else if (node.getPressedAnswer() > 0) {
                addToAnsweredTable(node.getId(), "not_passed:" + System.currentTimeMillis());
            }
        }
    }

    /**
     * Answered status per node id for the current user, read from the local table.
     */
    public static Map<String, String> getAnswered() {
        return SQLiteHelper.getAllItemsFromAnswerTable(ResourceProvider.getLocalQuestionsInfoDBPath(), LOCAL_ANSWERED_INFO_TABLE_NAME + AppPreferences.instance.getUsername());
    }

    /**
     * The current user's local skip records per node id, including "canceled" ones.
     */
    public static Map<String, String> getSkipped() {
        return SQLiteHelper.getAllItemsFromSkipTable(ResourceProvider.getLocalQuestionsInfoDBPath(), LOCAL_SKIPPED_INFO_TABLE_NAME + AppPreferences.instance.getUsername());
    }

    /**
     * Stores the question locally and queues it for the partner profile upload, keyed by question
     * id so a later save uses the same key.
     */
    public static void addQuestion(Question question) {
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalQuestionsInfoDBPath(), LOCAL_QUESTIONS_INFO_TABLE_NAME, question, question.getId());
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalQuestionsInfoDBPath(), SERVER_QUESTIONS_INFO_TABLE_NAME, question, question.getId());
    }

    public static void addQuestionToLocalDb(Question question) {
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalQuestionsInfoDBPath(), LOCAL_QUESTIONS_INFO_TABLE_NAME, question, question.getId());
    }

    /**
     * Per-node counterpart of addQuestion; the server table is sent by sendNodeQuestionsToServer.
     */
    public static void addQuestionForNode(Question question, String nodeId) {
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalQuestionsInfoDBPath(), PREFIX_LOCAL_FOR_NODE + nodeId, question, question.getId());
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalQuestionsInfoDBPath(), PREFIX_SERVER_FOR_NODE + nodeId, question, question.getId());
    }

    /**
     * Local-only per-node save, used when restoring answers so they are not uploaded again.
     */
    private static void addQuestionForNodeLocally(Question question, String nodeId) {
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalQuestionsInfoDBPath(), PREFIX_LOCAL_FOR_NODE + nodeId, question, question.getId());
    }

    /**
     * Reads any question table by its full name, for example PREFIX_LOCAL_FOR_NODE plus a node id.
     */
    public static Map<String, Question> getQuestions(String tableName) {
        return SQLiteHelper.getAllItemsFromTable(ResourceProvider.getLocalQuestionsInfoDBPath(), tableName, Question.class);
    }

    /**
     * Formats a map as text, for example a map with key "a" and value 1 gives "{a=1}".
     */
    private static String convertWithStream(Map<String, ?> map) {
        return map.keySet().stream().map(key -> key + "=" + map.get(key))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    /**
     * Fetches all node answers for the current user and merges them into local tables. The body
     * must hold "nodeAnswers": a list of maps, each with "nodeId" and its own "nodeAnswers" list
     * of maps with "id" and "selectedAnswerIds". Any exception, including failed requireNonNull
     * checks or casts, stops the rest of the merge and is only logged.
     */
    public static void loadQuestionnaireFromServer() {
        try {
            String username = AppPreferences.instance.getUsername();
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseData responseData = HttpRequestHelper.sendGetRequestInOwnThread(HOST + "/rest/user/nodeAnswers/" + username);
            if (responseData != null) {
                // Only a 200 response is processed; any other code leaves local data unchanged.
                if (responseData.getCode() == 200) {
                    Map<String, Object> responseBody = responseData.getBody();
                    if (responseBody != null && responseBody.get("nodeAnswers") != null) {
                        // nodeId -> (questionId -> selected answer ids)
                        Map<String, Object> answers = new HashMap<>();
                        ArrayList<Object> nodesInfo = (ArrayList<Object>) responseBody.get("nodeAnswers");
                        Objects.requireNonNull(nodesInfo);

                        // Builds the answers map described above; later keys in the same node map
                        // overwrite earlier ones.
                        nodesInfo.forEach((nodeInfo) -> {
                            String nodeId = null;
                            Map<String, Object> questionId = null;
                            for (String key : ((Map<String, Object>) nodeInfo).keySet()) {
                                if (key.equals("nodeId")) {
                                    Objects.requireNonNull(((Map<String, Object>) nodeInfo).get(key));
                                    nodeId = ((Map<String, Object>) nodeInfo).get(key).toString();
                                } else if (key.equals("nodeAnswers")) {
                                    questionId = new HashMap<>();
                                    ArrayList<Object> answersInfo = (ArrayList<Object>) ((Map<String, Object>) nodeInfo).get(key);
                                    Objects.requireNonNull(answersInfo);
                                    for (Object answerInfo : answersInfo) {
                                        String questionIdValue = null;
                                        List<String> answer = null;
                                        for (String answerInfoKey : ((Map<String, Object>) answerInfo).keySet()) {
                                            if (answerInfoKey.equals("id")) {
                                                Objects.requireNonNull(((Map<String, Object>) answerInfo).get(answerInfoKey));
                                                questionIdValue = ((Map<String, Object>) answerInfo).get(answerInfoKey).toString();
                                            } else if (answerInfoKey.equals("selectedAnswerIds")) {
                                                answer = (ArrayList) ((Map<String, Object>) answerInfo).get(answerInfoKey);
                                            }
                                        }
                                        // Entries missing either an id or a selection are dropped.
                                        if (questionIdValue != null && answer != null) {
                                            questionId.put(questionIdValue, answer);
                                        }
                                    }
                                }
                            }
                            // Node entries missing either "nodeId" or "nodeAnswers" are dropped.
                            if (nodeId != null && questionId != null) {
                                answers.put(nodeId, questionId);
                            }
                        });

                        if (!answers.isEmpty()) {
                            for (Map.Entry<String, Object> answer : answers.entrySet()) {
                                String key = answer.getKey();
                                boolean addNodeToSkippedItems = false;
                                boolean markNodeAsReceivedPrize = false;
                                boolean addNodeToAnsweredItems = false;
                                // Each node falls into exactly one case, in this order: any "-1"
                                // selection means skipped, otherwise answer "1" to question "1"
                                // means a received prize, otherwise the entries are ordinary
                                // answers.
                                Map<String, List<String>> values = (Map<String, List<String>>) answer.getValue();
                                for (String questionId : values.keySet()) {
                                    for (String answerId : Objects.requireNonNull(values.get(questionId))) {
                                        if ("-1".equals(answerId)) {
                                            addNodeToSkippedItems = true;
                                        } else if ("1".equals(answerId)) {
                                            if ("1".equals(questionId)) {
                                                markNodeAsReceivedPrize = true;
                                            }
                                        }
                                    }
                                }
                                if (addNodeToSkippedItems) {
                                    // A restored skip is written locally as "passed" only if the
                                    // node is not already in the local skip table, so local
                                    // records win.
                                    if (!SQLiteHelper.isNodeInSkipTableExist(ResourceProvider.getLocalQuestionsInfoDBPath(), LOCAL_SKIPPED_INFO_TABLE_NAME + username, key)) {
                                        addToSkippedTableLocally(key, "passed:" + System.currentTimeMillis());
                                    }
                                } else if (markNodeAsReceivedPrize) {
                                    // Same suffix rule as sendPrizedReceivedToServer: the part
                                    // after the last '-' names the local prize table.
                                    int index = key.lastIndexOf("-");
                                    String keyForLocalDb = key;
                                    if (index > 0) {
                                        keyForLocalDb = key.substring(index+1);
                                    }
                                    List<String> tables = SQLiteHelper.listOfTableNames(ResourceProvider.getLocalQuestionsInfoDBPath());
                                    // The flag ends up true only when no local prize table exists
                                    // for the suffix yet, and only then is one created.
                                    boolean prizeReceivedForNode = true;
                                    for (String tableName: tables) {
                                        if (tableName != null) {
                                            if (tableName.equals(LOCAL_PRIZED_RECEIVED_INFO_TABLE_NAME + keyForLocalDb)) {
                                                prizeReceivedForNode = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (prizeReceivedForNode) {
                                        addToPrizeReceivedTableLocally(keyForLocalDb);
                                    }
                                } else {
                                    // Answers are restored only when the node has no local
                                    // question table yet, so answers already stored on the device
                                    // are kept.
                                    boolean localQuestionsForNodeNotExists = true;
                                    for (String tableName: SQLiteHelper.listOfTableNames(ResourceProvider.getLocalQuestionsInfoDBPath())) {
                                        if (tableName != null) {
                                            if (tableName.equals(PREFIX_LOCAL_FOR_NODE + key)) {
                                                localQuestionsForNodeNotExists = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (localQuestionsForNodeNotExists) {
                                        Node node = AppData.getInstance().getNodeById(key);
                                        if (node == null) {
                                            List<String> nodeIds = Collections.singletonList(key);
                                            List<Node> nodeList = GlobalSearchHelper.getFromDbsByIds(nodeIds);
                                            if (!nodeList.isEmpty()) {
                                                node = nodeList.get(0);
                                            }
                                        }
                                        if (node != null) {
                                            // Each profile question the server answered is copied
                                            // with the server's selected ids and saved locally
                                            // only; questions the server did not mention are not
                                            // stored.
                                            for (Question question : node.getUserProfile()) {
                                                if (values.containsKey(question.getId())) {
                                                    Question copyQuestion = new Question();
                                                    copyQuestion.setId(question.getId());
                                                    copyQuestion.setText(question.getText());
                                                    copyQuestion.setMultiselect(question.isMultiselect());
                                                    copyQuestion.setTexts(question.getTexts());
                                                    copyQuestion.setAnswers(question.getAnswers());
                                                    copyQuestion.setSelectedAnswerIds(values.get(question.getId()));
                                                    QuestionsHelper.addQuestionForNodeLocally(copyQuestion, key);
                                                }
                                            }
                                            // The node is marked "passed_with_ok" first; the
                                            // grading that follows may add a failure status or
                                            // cancel a skip.
                                            addToAnsweredTable(key, "passed_with_ok:" + System.currentTimeMillis());
                                            checkAnswerForCorrectness(node);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }
}
