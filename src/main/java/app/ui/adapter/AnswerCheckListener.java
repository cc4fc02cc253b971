/*
 * Keeps a question's selected answer ids in step with checkable buttons whose tags hold the answer
 * ids.
 */
package app.ui.adapter;

import android.widget.CompoundButton;

/**
 * Answer selection listener
 */
public final class AnswerCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
    public final QuestionsAdapter.QuestionViewHolder holder;

    public AnswerCheckListener(QuestionsAdapter.QuestionViewHolder holder)
    {
        this.holder = holder;
    }

    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        if (isChecked)
        {
            // Clearing before adding leaves only one selected id; unchecking removes only that
            // button's id, e.g. tag 3 removes "3".
            this.holder.question.getSelectedAnswerIds().clear();
            this.holder.question.getSelectedAnswerIds().add("" + button.getTag());
            return;
        }
        this.holder.question.getSelectedAnswerIds().remove("" + button.getTag());
    }
}
