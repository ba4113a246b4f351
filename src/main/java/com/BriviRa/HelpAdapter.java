package com.BriviRa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravezo.R;

import java.util.List;

public class HelpAdapter extends com.h.a.b_2<QuestionViewHolder,AnswerViewHolder> {

    public HelpAdapter(List<? extends com.h.a.b.a_2> groups) {
        super(groups);
    }

    // Creates the question (group) view holder
    @Override
    public QuestionViewHolder f(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the row's layout params resolve.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.raw_help_question, parent, false);
        return new QuestionViewHolder(view);
    }

    // Creates the answer (child) view holder
    @Override
    public AnswerViewHolder e(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.raw_help_answer, parent, false);
        return new AnswerViewHolder(view);
    }

    @Override
    public void a(QuestionViewHolder holder, int flatPosition, com.h.a.b.a_2 group) {
        holder.bind(group);
    }

    @Override
    public void a(AnswerViewHolder holder, int flatPosition, com
            .h.a.b.a_2 group, int childIndex) {

        // Every group passed to the constructor must be a HelpSection, or this cast throws
        // ClassCastException. childIndex must lie within that section's paragraph list.
        HelpParagraph paragraph = ((HelpSection) group).c().get(childIndex);
        holder.bind(paragraph.getText());
    }
}
