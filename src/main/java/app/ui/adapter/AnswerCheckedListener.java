/*
 * Keeps a question's selected answer ids in step with a checkable button: checking adds the
 * button's tag as a string, and unchecking removes it.
 */
package app.ui.adapter;

import android.widget.CompoundButton;

public final class AnswerCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final QuestionsAdapter.QuestionViewHolder holder;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        if (z) {
            // The contains check keeps a tag from being added twice when the checked state is
            // reported again.
            if (!holder.question.getSelectedAnswerIds().contains("" + compoundButton.getTag())) {
                holder.question.getSelectedAnswerIds().add("" + compoundButton.getTag());
                return;
            }
            return;
        }
        holder.question.getSelectedAnswerIds().remove("" + compoundButton.getTag());
    }

    public AnswerCheckedListener(QuestionsAdapter.QuestionViewHolder questionViewHolder) {
        holder = questionViewHolder;
    }
}
