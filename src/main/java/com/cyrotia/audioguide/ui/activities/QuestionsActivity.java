/*
 * Shows the profile questions, either the hotel-wide set or those attached to one node, and
 * records the user's answers. onCreate picks the question list from the "nodeIdWithQuestions"
 * extra and restores earlier selections through applySelectedAnswers. The same list is passed to
 * QuestionsAdapter and later to storeQuestions. In node mode, answer() grades the stored
 * selections, then writes a status of the form "status:timestamp" to the answered table. It reads
 * that table back to block retries for getPressedAnswer() minutes. A services list fragment is
 * added on first creation when cached or online data exists, and onBackPressed hides it before
 * leaving.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.mtg.model.hotel.QuestionAnswer;

import app.callbacks.ConstantDialogClickListener;
import app.callbacks.DismissBackListener;
import app.callbacks.IconProvider;
import app.callbacks.MapShowListener;
import app.callbacks.QuestionsClickListener;
import app.callbacks.QuestionsDismissListener;
import app.callbacks.SwitchClickListener;
import app.dialog.AlertDialogBuilder;
import app.state.AppState;
import app.ui.adapter.QuestionsAdapter;
import logging.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class QuestionsActivity extends AGActionBarActivity implements MapShowListener, IconProvider {
    /** the map of the questions is created; the services list has entries */
    public boolean mapIsCreated = false;
    public boolean serviceListAdapterLen = false;

    /**
     * Null means the hotel-wide profile questions are shown; set only when onCreate resolves the
     * node id from the intent.
     */
    public Node currentNode;
    /**
     * Replaced in onCreate; this exact list instance goes to the adapter and to storeQuestions in
     * answer().
     */
    public List<Question> questions = new ArrayList<>();

    public static final int NO_STATUS = 0;

    @Override
    public void showOnMap(View view) {

    }

    /**
     * Without a node it only persists and uploads the answers. With a node it first checks the
     * answered table for a running retry lock. If there is no lock it persists, uploads, grades
     * and shows a result dialog.
     */
    public void answer(View view) {
        // Hotel-wide mode: answers are stored with QuestionsHelper.addQuestion and sent only when
        // a connection is usable, and no dialog is shown.
        if (currentNode == null) {
            storeQuestions(questions);
            if(AppState.isConnectionUsable()){
                if (currentNode == null) {
                    QuestionsHelper.sendQuestionsToServer();
                } else{
                    QuestionsHelper.sendNodeQuestionsToServer(currentNode.getId());

                }
            }
        } else {
            //check whether a retry after a wrong answer is still blocked
            boolean nodeWasRefused = false;

            // Any exception here, such as a malformed table entry, is only logged and leaves
            // nodeWasRefused false, so the answer is processed as usual.
            try {
                Map<String, String> skipped = QuestionsHelper.getAnswered();
                //If Table is not empty, get POIid and time from table
                if (!skipped.isEmpty() && currentNode.getPressedAnswer() > 0) {
                    // The lock is only checked when the table is non-empty and getPressedAnswer()
                    // is positive, that is, a retry delay in minutes is configured.
                    String str = skipped.get(currentNode.getId());

                    if(str != null && str.startsWith("not_passed")){
                        // Entries are stored as "not_passed:<millis>", so parts[1] holds the time
                        // of the failed attempt.
                        String[] parts = str.split(":");
                        long timeSkipped = Long.parseLong(parts[1]);

                        // The remaining wait is compared against getPressedAnswer() converted from
                        // minutes to milliseconds.
                        long timeDifferenceMillis = (System.currentTimeMillis() - timeSkipped);
                        if (timeDifferenceMillis < currentNode.getPressedAnswer() * 60 * 1000) {
                            nodeWasRefused = true;
                            long waitingTimeMillis = (currentNode.getPressedAnswer() * 60 * 1000) - timeDifferenceMillis;
                            // Rounds up to a whole minute. With a 5-minute delay and a failure
                            // 150000 ms ago, the wait is 150000 ms, and 150000/60000 + 1 = 3
                            // minutes is shown. An exact 60000 ms wait shows 2.
                            long minutes = waitingTimeMillis / (60 * 1000) + 1;

                            String text = getResources().getString(R.string.incorrect_answer_with_retry_4,  "" + minutes);

                            // The singular form of the message is used when one minute remains.
                            if(minutes == 1){
                                text = getResources().getString(R.string.incorrect_answer_with_retry_4b,  "" + minutes);
                            }

                            Dialog dialog = AlertDialogBuilder.instance.buildWithPositiveLayout(
                                    QuestionsActivity.this, "",
                                    text,
                                    getResources().getString(R.string.close),
                                    QuestionsClickListener.WEB_INSTANCE,
                                    R.layout.alert_dialog);
                            // Closing the lock message leaves the screen through onBackPressed,
                            // which first hides a visible services list.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    QuestionsActivity.this.onBackPressed();
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.error("HotelInfoPOIGridActivity","Exception!!!", e);
            }

            // Nothing is stored or graded while a retry lock is still running.
            if (!nodeWasRefused) {
                // Writes a "passed_with_ok" entry for the node. The grading below then writes its
                // own entry for the same node when the answers contain an error or are accepted.
                storeQuestions(questions);

                if (AppState.isConnectionUsable()) {
                    if (currentNode == null) {
                        QuestionsHelper.sendQuestionsToServer();
                    } else {
                        QuestionsHelper.sendNodeQuestionsToServer(currentNode.getId());
                    }
                }

                if (currentNode != null) {
                    // Stays true only if no question has any valid answer. In that case grading is
                    // skipped and the accepted dialog is shown.
                    boolean notAllAnswered = true;

                    // Grade per question id: 0 means unset or no valid answers, 1 means every
                    // valid answer seen so far is checked, 2 means a valid answer is unchecked or
                    // an invalid one is checked. A 2 is never lowered back to 1.
                    Map<String, Integer> questionIdToIsCorrectlyAnswered = new HashMap<>();

                    List<Question> userProfileQuestions = currentNode.getUserProfile();
                    // Selections are reloaded from the store under the same key that onCreate
                    // uses, so grading sees what storeQuestions just persisted.
                    Map<String, Question> selectedProfileQuestions = QuestionsHelper.getQuestions("localQuestionsInfoForNode_" + currentNode.getId());

                    applySelectedAnswers(userProfileQuestions, selectedProfileQuestions);

                    for (Question question : userProfileQuestions) {
                        if (questionIdToIsCorrectlyAnswered.get(question.getId()) == null) {
                            questionIdToIsCorrectlyAnswered.put(question.getId(), 0);
                        }
                        boolean valueSet = false;
                        // Example for multiselect: valid answers A and B, invalid answer C,
                        // selection {A, C}. A sets 1, unchecked B sets 2, and checked C keeps 2,
                        // so the question is graded 2.
                        if (question.isMultiselect()) {
                            for (QuestionAnswer answer : question.getAnswers()) {
                                boolean isAnswerChecked = question.getSelectedAnswerIds().contains("" + answer.getId());
                                Integer prevVal = questionIdToIsCorrectlyAnswered.get(question.getId());
                                if (answer.isValid()) {
                                    valueSet = true;
                                    // Only a fresh grade moves to 1, so an earlier 2 from another
                                    // answer survives.
                                    if (prevVal == null || prevVal == 0) {
                                        questionIdToIsCorrectlyAnswered.put(question.getId(), 1);
                                    }
                                    if (!isAnswerChecked) {
                                        questionIdToIsCorrectlyAnswered.put(question.getId(), 2);
                                    }
                                    notAllAnswered = false;
                                } else if (isAnswerChecked) {
                                    questionIdToIsCorrectlyAnswered.put(question.getId(), 2);
                                }
                            }
                            // A question with at least one valid answer keeps its computed grade.
                            // Only questions without one reach the reset to 0 below.
                            if (valueSet) {
                                continue;
                            }
                        } else {
                            for (QuestionAnswer answer : question.getAnswers()) {
                                Integer prevVal = questionIdToIsCorrectlyAnswered.get(question.getId());
                                // Single choice uses only the first selected id. An empty or null
                                // selection leaves every answer unchecked, so any valid answer
                                // grades the question 2.
                                boolean isAnswerChecked = question.getSelectedAnswerIds() != null &&
                                        !question.getSelectedAnswerIds().isEmpty() &&
                                        answer.getId().equals(question.getSelectedAnswerIds().get(0));
                                if (answer.isValid()) {
                                    valueSet = true;
                                    if (prevVal == null || prevVal == 0) {
                                        questionIdToIsCorrectlyAnswered.put(question.getId(), 1);
                                    }
                                    if (!isAnswerChecked) {
                                        questionIdToIsCorrectlyAnswered.put(question.getId(), 2);
                                    }
                                    notAllAnswered = false;
                                } else if (isAnswerChecked) {
                                    questionIdToIsCorrectlyAnswered.put(question.getId(), 2);
                                }
                            }
                            if (valueSet) {
                                continue;
                            }
                        }
                        // Questions without a valid answer are not gradable and are forced to 0,
                        // which never triggers the wrong-answer path.
                        questionIdToIsCorrectlyAnswered.put(question.getId(), 0);
                    }

                    //Get map with skipped nodeIds and skip time
                    Map<String,String> unanswered = QuestionsHelper.getSkipped();
                    // An earlier skip of this node is overwritten with "canceled:<now>" because
                    // the user has now answered instead.
                    String str = unanswered.get(currentNode.getId());

                    //If table has entry, node was skipped
                    if(str != null){
                        //Mark the skip as canceled
                        QuestionsHelper.addToSkippedTable(currentNode.getId(), "canceled:" + System.currentTimeMillis());
                    }


                    Dialog dialog = null;
                    // Reached when at least one question had a valid answer. The dialog text
                    // defaults to the correct message unless some grade is 2.
                    if (!notAllAnswered) {
                        boolean oneOfAnswersWere0 = false;
                        // Despite its name, the flag is set when any question was graded 2,
                        // meaning it was answered wrongly.
                        for (int v : questionIdToIsCorrectlyAnswered.values()) {
                            if (v == 2) {
                                oneOfAnswersWere0 = true;
                                break;
                            }
                        }
                        String text = getResources().getString(R.string.correct_answer);
                        //show wrong answer dialog (or with retry time)
                        if (oneOfAnswersWere0) {
                            // Retry policy from getPressedAnswer(): -1 means no retry
                            // ("passed_with_fail"), 0 means retry without delay, and a positive
                            // value means a retry lock of that many minutes, which the check above
                            // enforces from the "not_passed" entry.
                            if(currentNode.getPressedAnswer() == -1){
                                text = getResources().getString(R.string.incorrect_answer_no_retry);
                                QuestionsHelper.addToAnsweredTable(currentNode.getId(), ("passed_with_fail:" + System.currentTimeMillis()));
                            }
                            else if(currentNode.getPressedAnswer() == 0) {
                                text = getResources().getString(R.string.incorrect_answer_with_retry_2);
                                QuestionsHelper.addToAnsweredTable(currentNode.getId(), ("not_passed:" + System.currentTimeMillis()));
                            }
                            else if(currentNode.getPressedAnswer() > 0){
                                text = getResources().getString(R.string.incorrect_answer_with_retry, "" + currentNode.getPressedAnswer());

                                // With a one-minute lock the singular message variant is used.
                                if(currentNode.getPressedAnswer() == 1){
                                    text = getResources().getString(R.string.incorrect_answer_with_retry_b, "" + currentNode.getPressedAnswer());
                                }
                                QuestionsHelper.addToAnsweredTable(currentNode.getId(), ("not_passed:" + System.currentTimeMillis()));
                            }
                        }

                        dialog    = AlertDialogBuilder.instance.buildWithPositiveLayout(
                                QuestionsActivity.this, "",
                                text,
                                getResources().getString(R.string.close),
                                SwitchClickListener.FIRST_INSTANCE,
                                R.layout.alert_dialog);
                        // The correct or wrong result dialog closes through
                        // QuestionsDismissListener, while the accepted dialog below uses
                        // DismissBackListener.
                        dialog.setOnDismissListener(new QuestionsDismissListener(QuestionsActivity.this));
                    }
                    else {
                        // The accepted path writes "passed_with_ok" explicitly, after the same
                        // entry that storeQuestions already wrote.
                        String goodAnswer = getResources().getString(R.string.answer_accepted);
                        //add node to local table as answered
                        QuestionsHelper.addToAnsweredTable(currentNode.getId(), ("passed_with_ok:" + System.currentTimeMillis()));
                        dialog = AlertDialogBuilder.instance.buildWithPositiveLayout(
                                QuestionsActivity.this, "",
                                goodAnswer,
                                getResources().getString(R.string.close),
                                ConstantDialogClickListener.QUESTIONS_LISTENER,
                                R.layout.alert_dialog);
                        dialog.setOnDismissListener(new DismissBackListener(QuestionsActivity.this));
                    }


                    dialog.show();

                }

            }

        }
    }

    /**
     * Loads either the hotel profile questions or those of one node, then merges in saved
     * selections. It wires the list into a one-column RecyclerView and sets up the services list
     * fragment and toolbar.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapIsCreated = false;
        serviceListAdapterLen = false;
        setContentView(R.layout.activity_questions);

        displayMetrics = getResources().getDisplayMetrics();

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        String nodeId = null;

        if (null != extras) {
            // The extra is absent for the hotel-wide questionnaire, which leaves nodeId null.
            nodeId = extras.getString("nodeIdWithQuestions", null);
        }

        String localQuestionsId = "localQuestionsInfo";

        AppData appData = AppData.getInstance();

        // Hotel-wide selections are stored under the fixed key "localQuestionsInfo".
        if (nodeId == null) {
            questions = appData.getHotelInfo().getUserProfileQuestions();
            localQuestionsId = "localQuestionsInfo";
            Map<String, Question> selectedProfileQuestions = QuestionsHelper.getQuestions(localQuestionsId);

            applySelectedAnswers(questions, selectedProfileQuestions);
        } else {
            // The node is looked up in memory first, then through a database search by id.
            currentNode = appData.getNodeById(nodeId);
            if (currentNode == null) {
                ArrayList<Node> nodes = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(nodeId));
                if (!nodes.isEmpty()) {
                    currentNode = nodes.get(0);
                }
            }
            if (currentNode != null) {
                questions = currentNode.getUserProfile();
                // Node selections use "localQuestionsInfoForNode_" plus the node id, the same key
                // that answer() reads back.
                localQuestionsId = "localQuestionsInfoForNode_" + currentNode.getId();
                Map<String, Question> selectedProfileQuestions = QuestionsHelper.getQuestions(localQuestionsId);
                applySelectedAnswers(questions, selectedProfileQuestions);
            } else {
                // If the node cannot be found, the screen shows an empty list and currentNode
                // stays null, so answer() takes the hotel-wide path.
                questions = new ArrayList<>();
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.questionsRecyclerView);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter receives the same list instance that answer() later persists.
        QuestionsAdapter adapter = new QuestionsAdapter(this, questions, currentNode);
        recyclerView.setAdapter(adapter);

        String title = getResources().getString(R.string.questions_title, AppData.getInstance().getHotelInfo().getName());


        if (savedInstanceState == null) {

            // The fragment is created only on first creation. On recreation the retained instance
            // is looked up by its tag.
            File f = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            //will be displayed if services are available
            if ((f.exists() && f.length() != 0) || AppState.isConnectionUsable()) {
                // Added when a non-empty services cache exists or the network is usable. Otherwise
                // calling is disabled.
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                // A retained fragment survives configuration changes, which is why the restore
                // branch only finds it by tag.
                serviceListFragment.setRetainInstance(true);

                serviceListFragment.cacheFile = f;

                FragmentManager fragmentManager = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The tag "777" must match the lookup in the savedInstanceState branch.
                fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                fragmentTransaction.commit();
            } else {
                isCallEnabled = false;
            }

        } else {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                serviceListFragment = (ServicesListFragment) fragmentManager.findFragmentByTag("777");
                // The retained fragment still points to the destroyed activity, so the field is
                // re-pointed. A missing fragment throws and is ignored.
                Objects.requireNonNull(serviceListFragment).activity = this;
            } catch (Exception ex) {
                //failed to reload fragment
            }
        }

        if (title == null) {
            title = "";
        }
        setupToolbar(title);
    }


    /**
     * Marks the node as skipped and uploads that event with the first question's id. Needs a
     * resolved currentNode and a non-empty question list, because both are dereferenced.
     */
    public void skip(View view) {

        // Skipped entries use the form "passed:<millis>". answer() later overwrites them with
        // "canceled:..." if the user answers.
        QuestionsHelper.addToSkippedTable(currentNode.getId(), "passed:" + System.currentTimeMillis());
        // send the node skip event to the server
        QuestionsHelper.sendSkippedNodeToServer(currentNode.getId(), questions.get(0).getId());

        // Leaves through onBackPressed, which hides a visible services list first instead of
        // finishing.
        onBackPressed();
    }


    /**
     * Persists the selections: hotel-wide questions via addQuestion, node questions under the node
     * id together with a "passed_with_ok" answered entry.
     */
    public final void storeQuestions(List<Question> questions) {
        Node node = currentNode;
        if (node == null) {
            for (Question q : questions) {
                QuestionsHelper.addQuestion(q);
            }
        } else {
            for (Question q : questions) {
                QuestionsHelper.addQuestionForNode(q, currentNode.getId());
            }
            //add node to local table as answered
            QuestionsHelper.addToAnsweredTable(currentNode.getId(), ("passed_with_ok:" + System.currentTimeMillis()));
        }
    }


    /**
     * Shows a bold status line in the header for node questions. Codes 1 to 6 select the message,
     * minutes is used only by code 3, and any other code, including NO_STATUS, leaves the text
     * view unchanged.
     */
    public final void showQuestionsResult(int status, long minutes) {

            if(currentNode == null){
                return;
            }

            TextView infoText = (TextView) findViewById(R.id.header_info_text_TV);
            if (infoText != null && currentNode != null) {

                // 1 means the node was passed by skipping, 2 means changes are no longer possible,
                // and 3 means a change is possible within the given number of minutes.
                if(status == 1){
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(getResources().getString(R.string.page_passed_by_skip_2));
                    infoText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }

                if(status == 2){
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(getResources().getString(R.string.change_not_possible));
                    infoText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }

                if(status == 3){
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(getResources().getString(R.string.change_possible, "" + minutes));
                    infoText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }

                // 4 means a wrong answer that may be retried, 5 means correct, and 6 means an
                // answer that may be retried.
                if(status == 4){
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(getResources().getString(R.string.incorrect_answer_with_retry_2));
                    infoText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }

                if(status == 5){
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(getResources().getString(R.string.correct_answer));
                    infoText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }

                if(status == 6){
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(getResources().getString(R.string.answer_with_retry_3));
                    infoText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }
    }

    /**
     * Copies stored selections onto the live questions by question id, mutating the list elements
     * in place. Questions with no stored entry or an empty selection keep their current selection.
     */
    public static void applySelectedAnswers(List<Question> besideProfileQuestions, Map<String, Question> selectedProfileQuestions) {
        for (Question question : besideProfileQuestions) {
            Question selected = selectedProfileQuestions.get(question.getId());
            if (selected != null && selected.getSelectedAnswerIds() != null && !selected.getSelectedAnswerIds().isEmpty()) {
                question.setSelectedAnswerIds(selected.getSelectedAnswerIds());
            }
        }
    }

    @Override
    public final Drawable getIcon() {
        return null;
    }

    /**
     * Back first closes a visible services list. Only when no list is showing does it finish with
     * the reverse slide animation.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
        // Hiding requires both a visible fragment view and the container. Otherwise back finishes
        // the activity.
        if (serviceListFragment != null && serviceListFragment.getView() != null &&
                serviceListFragment.getView().getVisibility() == View.VISIBLE) {
            if (serviceListContainer != null) {
                hideServiceList();
                return;
            }
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
