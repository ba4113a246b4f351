package com.BriviRa;

import android.view.View;
import android.widget.TextView;

import com.bravezo.R;

/**
 * This can be extended when you need to do custom work in your answer views.
 */
public class AnswerViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder {
    private TextView answerText;

    /**
     * NeedHelpProgram.instance must be set before any holder is built, or the color lookups throw
     * NullPointerException.
     */
    public AnswerViewHolder(View paragraphView) {
        super(paragraphView);
        answerText = paragraphView.findViewById(R.id.list_item_artist_name);
        answerText.setTextColor(NeedHelpProgram.instance.getResources().getColor(R.color.text_black));
        answerText.setLinkTextColor(NeedHelpProgram.instance.getResources().getColor
                (R.color.linkColor));
    }

    public void bind(String text) {
        answerText.setText(text);
    }
}
