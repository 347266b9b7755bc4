/*
 * Shows an exercise as three stacked text views. The first holds the description, or a placeholder
 * when that is null or empty. The second holds one "title: value" line for each non-empty fact.
 * The third holds a note in the selected-text colour and is hidden while empty. setExercise and
 * setNote are independent, so a note keeps its text across exercises until it is set again.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

/** An exercise's description and facts (equipment, area, type, difficulty), and the user's note when there is one. */
public class ExerciseDescriptionView extends LinearLayout {
    private TextView mDescriptionView;
    private TextView mDetailsView;
    private TextView mNoteView;

    public ExerciseDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        this.mDescriptionView = addText(context);
        this.mDetailsView = addText(context);
        this.mNoteView = addText(context);
        this.mNoteView.setTextColor(getResources().getColor(R.color.text_selected));
        this.mNoteView.setVisibility(GONE);
    }

    public void setExercise(Exercise exercise) {
        if (exercise.description == null || exercise.description.length() == 0) {
            this.mDescriptionView.setText(getContext().getString(R.string.no_description));
        } else {
            this.mDescriptionView.setText(exercise.description);
        }

        // With equipment and type set but area empty, the text is the equipment line, a newline,
        // then the type line; the missing area leaves no blank line.
        StringBuilder details = new StringBuilder();
        appendDetail(details, R.string.equipment, exercise.equipment);
        appendDetail(details, R.string.area, exercise.area);
        appendDetail(details, R.string.type, exercise.type);
        appendDetail(details, R.string.difficulty_level, exercise.difficulty);
        this.mDetailsView.setText(details.toString());
    }

    public void setNote(String note) {
        this.mNoteView.setText(note);
        // note must not be null because its length is read. An empty note sets the view to GONE,
        // so it takes no space.
        this.mNoteView.setVisibility(note.length() > 0 ? VISIBLE : GONE);
    }

    private void appendDetail(StringBuilder details, int titleId, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        // The newline goes before every entry except the first, so the text never starts or ends
        // with one.
        if (details.length() > 0) {
            details.append('\n');
        }
        details.append(getContext().getString(titleId)).append(": ").append(value);
    }

    /**
     * Each call appends a full-width view, so the order of calls in the constructor fixes the
     * top-to-bottom order.
     */
    private TextView addText(Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(getResources().getColor(R.color.text));
        int padding = Utils.convertDpToPixels(context, 5);
        textView.setPadding(0, padding, 0, padding);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }
}
