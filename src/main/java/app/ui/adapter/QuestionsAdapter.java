/*
 * Binds Question objects to cards holding a radio group for single-choice questions or checkboxes
 * for multiselect ones, and restores saved selections. Given a Node with an id, the constructor
 * loads its answered and skipped time strings from QuestionsHelper, and each bind records in
 * answerStates whether that row's selections match the answers flagged valid. Binding the last
 * position turns these states, the time strings and the node's pressed-answer value into a result
 * code, reports it through showQuestionsResult, and shows the save and skip cards to match.
 * Because binds share adapter fields, the last row's outcome depends on the rows bound before it.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.QuestionsActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.mtg.model.hotel.QuestionAnswer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.Logger2;

public final class QuestionsAdapter extends RecyclerView.Adapter<QuestionsAdapter.QuestionViewHolder> {
    public final List<? extends Question> questions;
    public final DisplayMetrics displayMetrics;
    public final Context context;

    /**
     * Optional; when null no answer state is tracked, no result is computed, and the last row
     * always shows the button bar and save card.
     */
    public final Node node;
    /**
     * Time string stored for the node id; the last-row logic parses the text after its first colon
     * as a long.
     */
    public String answeredTime = null;
    /**
     * Time string stored for the node id; only values starting with "passed" affect the result,
     * and their number after the first colon is compared with the answered one.
     */
    public String skippedTime = null;
    /**
     * Maps an Integer position to 0 (no valid answer, or nothing tracked yet), 1 (has a valid
     * answer and selections match so far) or 2 (a valid answer left unselected or an invalid one
     * selected). Stays null without a node id.
     */
    public HashMap answerStates = null;
    /**
     * True only after the constructor saw a node with an id; binding any question with a valid
     * answer sets it false for the rest of this adapter's life, and the last row reads it to
     * choose between the graded and ungraded result paths.
     */
    public boolean answerable;

    /**
     * Every checkbox created by any bind so far, kept so the last row can make them all
     * unclickable; this class does not clear it.
     */
    public List<CheckBox> checkBoxes;
    public List<RadioButton> radioButtons;

    @Override
    public final int getItemCount() {
        return questions.size();
    }

    public QuestionsAdapter(Context context, List<? extends Question> questions, Node node) {
        this.context = context;
        this.questions = questions;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.node = node;
        // Without a node id, answerStates stays null and answerable stays false, so no per-row
        // state is tracked.
        if ((node != null) && (node.getId() != null)) {
            answeredTime = QuestionsHelper.getAnswered().get(node.getId());
            skippedTime = QuestionsHelper.getSkipped().get(node.getId());
            answerStates = new HashMap();
            answerable = true;
        }
    }

    public final class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Question question;

        public RelativeLayout questionLayout;
        public TextView questionText;
        public RadioGroup singleAnswerContainer;
        public LinearLayout multipleAnswersContainer;
        public LinearLayout lineView;
        public CardView saveCard;
        public CardView skipCard;
        public LinearLayout buttonsLayout;
        public TextView onlyOneText;

        public QuestionViewHolder(View itemView) {
            super(itemView);

            questionLayout = itemView.findViewById(R.id.questionLayout);
            questionText = itemView.findViewById(R.id.questionText);
            singleAnswerContainer = itemView.findViewById(R.id.singleAnswerContainer);
            multipleAnswersContainer = itemView.findViewById(R.id.multipleAnswersContainer);
            lineView = itemView.findViewById(R.id.line);
            saveCard = itemView.findViewById(R.id.save_CV);
            skipCard = itemView.findViewById(R.id.skip_CV);
            buttonsLayout = itemView.findViewById(R.id.buttons_LL);
            onlyOneText = itemView.findViewById(R.id.only_one_TV);

        }

        /**
         * Requires the view's context to implement ViewTextCallback; it receives the id of the
         * question bound last to this holder.
         */
        @Override
        public final void onClick(View v) {
            ((ViewTextCallback) v.getContext()).onViewTextChosen(v, question.getId());
        }


    }

    @Override
    public final QuestionViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_item, parent, false);

        return new QuestionViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final QuestionViewHolder holder, final int position) {
        final Context context = this.context;
        holder.question = questions.get(position);

        // Every row except the last gets a default state of 0 if it has none; the last row's entry
        // is only created by the tracking further down.
        if (position < (questions.size() - 1)) {
            if ((answerStates != null) && (answerStates.get(position) == null)) {
                answerStates.put(position, 0);
            }
        }


        // top margin of the first element is 30dp
        if (holder.questionLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // Recycled holders may still carry the 30dp margin, so it is set for every position:
            // at density 2.0 the first row gets 60px and all others 0.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.questionLayout.getLayoutParams();
            if (position == 0) {
                marginLayoutParams.topMargin = (int) (30f * displayMetrics.density);
            } else {
                marginLayoutParams.topMargin = 0;
            }
            holder.questionLayout.requestLayout();
        }

        if (holder.questionText != null) {
            holder.questionText.setText(holder.question.getText());
        }

        if (holder.question.isMultiselect()) {
            // Answer views are rebuilt on each bind, since a recycled holder still contains the
            // previous question's views.
            holder.multipleAnswersContainer.removeAllViews();
            boolean containsPreviouslyPressed = false;
            for (QuestionAnswer answer : holder.question.getAnswers()) {
                if (node != null) {
                    // A valid answer marks the question as graded, which switches off answerable
                    // for the whole adapter and lets this row keep its tracked state.
                    if (answer.isValid()) {
                        answerable = false;
                        containsPreviouslyPressed = true;
                    }
                }
                CheckBox checkBox = new CheckBox(new ContextThemeWrapper(context, R.style.questionRadioButtonStyle));
                checkBox.setText(answer.getText());
                // The tag and the selected-id check both use the id turned into a string, so
                // getSelectedAnswerIds must hold strings for multiselect questions to match.
                checkBox.setTag(answer.getId() + "");
                boolean cbSelected = holder.question.getSelectedAnswerIds().contains(answer.getId() + "") ? true : false;
                // The checked state is restored before the listener is attached, so restoring does
                // not reach AnswerCheckedListener.
                checkBox.setChecked(cbSelected);
                checkBox.setOnCheckedChangeListener(new AnswerCheckedListener(holder));

                holder.multipleAnswersContainer.addView(checkBox);

                // Track the state of this question compared with the node's valid answers
                if ((node != null) && (answeredTime != null) && (answerStates != null)) {
                    // Tracking runs only once an answer time exists. With V1 valid and checked,
                    // then V2 valid and unchecked, V1 moves 0 to 1 and V2 sets 2; after that a
                    // valid answer cannot bring it back to 1, since 1 is only written over null or
                    // 0.
                    Integer hasCorrectPressedAnswer = (Integer) answerStates.get(position);
                    if (answer.isValid()) {
                        if ((hasCorrectPressedAnswer == null) || (hasCorrectPressedAnswer == 0)) {
                            answerStates.put(position, 1); // has at least one correct answer
                        }
                        if (!cbSelected) {
                            answerStates.put(position, 2); // hasSkippedAnswer
                        }
                    } else if (cbSelected) {
                        answerStates.put(position, 2); // hasSkippedAnswer
                    }
                }

                // Keep each of the checkboxes so they can be disabled later
                if (checkBoxes == null) {
                    checkBoxes = new ArrayList<>();
                }
                checkBoxes.add(checkBox);
            }
            // A question with no valid answer is reset to 0 here, dropping any 2 set by a selected
            // answer, so it cannot trigger the skipped outcome.
            if (!containsPreviouslyPressed) {
                if (answerStates != null) {
                    answerStates.put(position, 0); // no valid answer in this question
                }
            }
        } else {
            holder.singleAnswerContainer.removeAllViews();
            boolean containsPreviouslyPressed = false;
            for (QuestionAnswer answer : holder.question.getAnswers()) {
                if (node != null) {
                    if (answer.isValid()) {
                        answerable = false;
                        containsPreviouslyPressed = true;
                    }
                }
                RadioButton radioButton = new RadioButton(new ContextThemeWrapper(context, R.style.questionRadioButtonStyle));

                radioButton.setText(answer.getText());
                // Unlike the checkboxes, the tag is the raw id object; findViewWithTag below
                // matches it by equals against the first selected id.
                radioButton.setTag(answer.getId());
                // The listener is attached before the selection is restored further down, so that
                // restore does reach AnswerCheckListener.
                radioButton.setOnCheckedChangeListener(new AnswerCheckListener(holder));

                holder.singleAnswerContainer.addView(radioButton);

                // Track the state of this question compared with the node's valid answers
                if ((node != null) && (answeredTime != null) && (answerStates != null)) {
                    Integer hasCorrectPressedAnswer = (Integer) answerStates.get(position);
                    // For single-choice questions only the first selected id counts; a null or
                    // empty list means nothing is selected.
                    boolean rbSelected = (holder.question.getSelectedAnswerIds() != null && !holder.question.getSelectedAnswerIds().isEmpty() && answer.getId().equals(holder.question.getSelectedAnswerIds().get(0))) ? true : false;
                    if (answer.isValid()) {
                        if ((hasCorrectPressedAnswer == null) || (hasCorrectPressedAnswer == 0)) {
                            answerStates.put(position, 1); // has at least one correct answer
                        }
                        if (!rbSelected) {
                            answerStates.put(position, 2); // hasSkippedAnswer
                        }
                    } else if (rbSelected) {
                        answerStates.put(position, 2); // hasSkippedAnswer
                    }
                }

                // Keep each of the radio buttons so they can be disabled later
                if (radioButtons == null) {
                    radioButtons = new ArrayList<>();
                }
                radioButtons.add(radioButton);
            }

            if (!containsPreviouslyPressed) {
                if (answerStates != null) {
                    answerStates.put(position, 0); // no valid answer in this question
                }
            }
            // The selection is restored after every button has been added, so findViewWithTag can
            // find the chosen button in the group.
            if (holder.question.getSelectedAnswerIds() != null && !holder.question.getSelectedAnswerIds().isEmpty()) {
                CompoundButton pressedAnswer = holder.singleAnswerContainer.findViewWithTag(holder.question.getSelectedAnswerIds().get(0));
                if (pressedAnswer != null) {
                    pressedAnswer.setChecked(true);
                }
            }

        }

        // Only one answer container is visible, and the divider line is placed below whichever one
        // is shown.
        holder.singleAnswerContainer.setVisibility(holder.question.isMultiselect() ? View.GONE : View.VISIBLE);
        holder.multipleAnswersContainer.setVisibility(holder.question.isMultiselect() ? View.VISIBLE : View.GONE);

        RelativeLayout.LayoutParams rp = holder.question.isMultiselect() ?
                (RelativeLayout.LayoutParams) holder.lineView.getLayoutParams() :
                (RelativeLayout.LayoutParams) holder.lineView.getLayoutParams();
        rp.addRule(RelativeLayout.BELOW,
                holder.question.isMultiselect() ? R.id.multipleAnswersContainer : R.id.singleAnswerContainer);

        // All action views start hidden on every bind, because holders are recycled; only the last
        // position can make them visible again.
        if (holder.saveCard != null) {
            holder.saveCard.setVisibility(View.GONE);
        }
        if (holder.skipCard != null) {
            holder.skipCard.setVisibility(View.GONE);
        }
        if (holder.buttonsLayout != null) {
            holder.buttonsLayout.setVisibility(View.GONE);
        }
        if (holder.onlyOneText != null) {
            holder.onlyOneText.setVisibility(View.GONE);
        }

        // Result logic runs only while binding the last position, and reads answerable and
        // answerStates as the rows bound before it left them.
        if (position == questions.size() - 1) {
            // Stays 0 when no branch reports anything, and then decides which cards show. Reports
            // go through the adapter context cast to QuestionsActivity, so the adapter must be
            // built with that activity.
            int resultCode = 0;
            int hasToWait = 0;
            // Graded path: the node exists, some bound question had a valid answer, and states are
            // being tracked.
            if ((node != null) && !answerable && (answerStates != null)) {
                // Code 1 is reported when the skip time begins with "passed" and there is no
                // answer time; hasToWait set to 1 then skips the later checks.
                if ((skippedTime != null) && (skippedTime.startsWith("passed")) && (answeredTime == null)) {
                    ((QuestionsActivity)context).showQuestionsResult(1, 0);
                    resultCode = 1;
                    hasToWait = 1;
                } else {
                    hasToWait = 0;
                }

                // With both times present, their numbers after the first colon are compared: a
                // skip time "passed:200" against an answer number of 150 gives 200 > 150, so code
                // 1 is reported. A parse failure is logged and hasToWait keeps its value.
                if ((skippedTime != null) && (skippedTime.startsWith("passed")) && (answeredTime != null)) {
                    try {
                        String[] tokens = skippedTime.split(":");
                        long timeDelayMinutes = Long.parseLong(tokens[1]);
                        tokens = answeredTime.split(":");
                        long timeDelayMinutesOnAnswer = Long.parseLong(tokens[1]);

                        if (timeDelayMinutes > timeDelayMinutesOnAnswer) {
                            resultCode = 1;
                            ((QuestionsActivity)context).showQuestionsResult(1, 0);
                            hasToWait = 1;
                        } else {
                            hasToWait = 0;
                        }
                    } catch (Exception ex) {
                        Logger2.error("QuestionsRecyclerAdapter", "Exception!!!", ex);
                    }
                }

                // Any row in state 2 makes the node's pressed-answer value decide: -1 gives code
                // 2, a positive value a waiting period, and 0 with an answer time code 4. With no
                // state 2 at all, an answer time gives code 5.
                if (hasToWait == 0) {
                    boolean hasSkipped = false;
                    for (Object value : answerStates.values()) {
                        if ((Integer)value == 2) {
                            hasSkipped = true;
                            break;
                        }
                    }

                    if (hasSkipped && (node.getPressedAnswer() == -1)) {
                        ((QuestionsActivity)context).showQuestionsResult(2, 0);
                        resultCode = 2;
                    } else if (hasSkipped && (node.getPressedAnswer() > 0)) {
                        if (answeredTime != null) {
                            String[] tokens = answeredTime.split(":");
                            // The answer time's number is subtracted from
                            // System.currentTimeMillis(), so it acts as a millisecond timestamp,
                            // while getPressedAnswer() is counted in minutes.
                            long timeDelayMinutes = Long.parseLong(tokens[1]);
                            long currentTime = System.currentTimeMillis();
                            long difference = currentTime - timeDelayMinutes;
                            // Code 3 carries the minutes left plus one: with a 10-minute wait and
                            // 210000 ms elapsed, (600000 - 210000) / 60000 + 1 = 7. Once the wait
                            // has passed nothing is sent and resultCode stays 0.
                            if (difference < node.getPressedAnswer() * 60 * 1000) {
                                long minutesRemaining = (node.getPressedAnswer() * 60 * 1000 - difference) / 60000 + 1;
                                ((QuestionsActivity)context).showQuestionsResult(3, minutesRemaining);
                                resultCode = 3;
                            }
                        }
                    } else if (hasSkipped && (node.getPressedAnswer() == 0)) {
                        // if answered, we proceed
                        if (answeredTime != null) {
                            ((QuestionsActivity)context).showQuestionsResult(4, 0);
                            resultCode = 4;
                        }
                    } else if (!hasSkipped) {
                        if (answeredTime != null) {
                            ((QuestionsActivity)context).showQuestionsResult(5, 0);
                            resultCode = 5;
                        }
                    }
                }

            } else if (node != null) {
                // Ungraded path for a node without valid answers: the same skip-time checks, then
                // the pressed-answer value alone decides, with code 6 in place of 4, and code 7
                // for a value below -1, which reports nothing.
                if ((skippedTime != null) && (skippedTime.startsWith("passed")) && (answeredTime == null)) {
                    ((QuestionsActivity)context).showQuestionsResult(1, 0);
                    resultCode = 1;
                    hasToWait = 1;
                } else {
                    hasToWait = 0;
                }

                if ((skippedTime != null) && (skippedTime.startsWith("passed")) && (answeredTime != null)) {
                    try {
                        String[] tokens = skippedTime.split(":");
                        long timeDelayMinutes = Long.parseLong(tokens[1]);
                        tokens = answeredTime.split(":");
                        long timeDelayMinutesOnAnswer = Long.parseLong(tokens[1]);

                        if (timeDelayMinutes > timeDelayMinutesOnAnswer) {
                            resultCode = 1;
                            ((QuestionsActivity)context).showQuestionsResult(1, 0);
                            hasToWait = 1;
                        } else {
                            hasToWait = 0;
                        }
                    } catch (Exception ex) {
                        Logger2.error("QuestionsRecyclerAdapter", "Exception!!!", ex);
                    }
                }

                if (hasToWait == 0) {
                    if (node.getPressedAnswer() == -1) {
                        ((QuestionsActivity)context).showQuestionsResult(2, 0);
                        resultCode = 2;
                    } else if (node.getPressedAnswer() > 0) {
                        if (answeredTime != null) {
                            String[] tokens = answeredTime.split(":");
                            long timeDelayMinutes = Long.parseLong(tokens[1]);
                            long currentTime = System.currentTimeMillis();
                            long difference = currentTime - timeDelayMinutes;
                            if (difference < node.getPressedAnswer() * 60 * 1000) {
                                long minutesRemaining = (node.getPressedAnswer() * 60 * 1000 - difference) / 60000 + 1;
                                ((QuestionsActivity)context).showQuestionsResult(3, minutesRemaining);
                                resultCode = 3;
                            }
                        }
                    } else if (node.getPressedAnswer() == 0) {
                        // if answered, we proceed
                        if (answeredTime != null) {
                            ((QuestionsActivity)context).showQuestionsResult(6, 0);
                            resultCode = 6;
                        }
                    } else {
                        resultCode = 7;
                    }
                }

            }

            if ((node != null) && !answerable) {
                // Do we have to see the save button?
                if (holder.saveCard != null) {
                    // Graded visibility: save shows for codes 0, 1 and 4; skip shows for 0, 1, 3
                    // and 4, because 2 is excluded and 5 is not below 5.
                    switch (resultCode) {
                        case 0:
                        case 1:
                        case 4:
                            holder.saveCard.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                // Do we have to see the skip button?
                if (holder.skipCard != null) {
                    if ((resultCode < 5) && (resultCode != 2)) {
                        holder.skipCard.setVisibility(View.VISIBLE);
                    }
                }

            } else if (node != null) {
                // Do we have to see the save button?
                if (holder.saveCard != null) {
                    // Ungraded visibility: save shows for codes 0, 1 and 6; skip shows for any
                    // code below 7 except 2, so it is hidden for 2 and 7.
                    switch (resultCode) {
                        case 0:
                        case 1:
                        case 6:
                            holder.saveCard.setVisibility(View.VISIBLE);
                            break;
                    }
                }

                // Do we have to see the skip button?
                if (holder.skipCard != null) {
                    if ((resultCode < 7) && (resultCode != 2)) {
                        holder.skipCard.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (node != null) {
                if (holder.buttonsLayout != null) {
                    holder.buttonsLayout.setVisibility(View.VISIBLE);
                    // The only-one hint shows just when the node's pressed-answer value is -1, the
                    // same value that yields code 2.
                    if ((node != null) && (holder.onlyOneText != null) && (node.getPressedAnswer() == -1)) {
                        holder.onlyOneText.setVisibility(View.VISIBLE);
                    }
                }

                // When both cards are hidden the divider image becomes invisible rather than gone,
                // so it still takes up its space in the layout.
                if ((holder.saveCard != null) && (holder.saveCard.getVisibility() == View.GONE)
                        && (holder.skipCard != null) && (holder.skipCard.getVisibility() == View.GONE)) {
                    ImageView line = ((ImageView) holder.itemView.findViewById(R.id.line_IV));
                    if (line != null) {
                        line.setVisibility(View.INVISIBLE);
                    }
                }

                // A hidden save card locks input: every collected checkbox and radio button, from
                // this row and from rows bound earlier, stops taking focus and clicks.
                if ((holder.saveCard != null) && (holder.saveCard.getVisibility() == View.GONE)) {
                    if (checkBoxes != null) { // Disable each of the checkboxes for multiselect answers
                        for (CheckBox cb : checkBoxes) {
                            cb.setFocusable(false);
                            cb.setClickable(false);
                        }
                    }

                    if (radioButtons != null) { // Disable each of the radiobuttons for singleselect answers
                        for (RadioButton rb : radioButtons) {
                            rb.setFocusable(false);
                            rb.setClickable(false);
                        }
                    }
                }


            } else {
                // Without a node the button bar and save card always show, while the skip card
                // stays hidden from the reset above.
                if (holder.buttonsLayout != null) {
                    holder.buttonsLayout.setVisibility(View.VISIBLE);
                    if (holder.saveCard != null) {
                        holder.saveCard.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
