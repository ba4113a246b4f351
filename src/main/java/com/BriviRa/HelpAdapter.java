/*
 * Turns a list of expandable groups into a two-level list. Each group row is a QuestionViewHolder
 * bound to the group's title, and each child row is an AnswerViewHolder bound to one paragraph's
 * text. The base adapter maps flat positions to a group and child index and tracks which groups
 * are open, so the overrides here only inflate layouts and copy data.
 */
package com.BriviRa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravezo.R;

import java.util.List;

public class HelpAdapter extends com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter<QuestionViewHolder,AnswerViewHolder> {

    public HelpAdapter(List<? extends com.thoughtbot.expandablerecyclerview.models.ExpandableGroup> groups) {
        super(groups);
    }

    // Creates the question (group) view holder
    @Override
    public QuestionViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.raw_help_question, parent, false);
        return new QuestionViewHolder(view);
    }

    // Creates the answer (child) view holder
    @Override
    public AnswerViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.raw_help_answer, parent, false);
        return new AnswerViewHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(QuestionViewHolder holder, int flatPosition, com.thoughtbot.expandablerecyclerview.models.ExpandableGroup group) {
        holder.bind(group);
    }

    @Override
    public void onBindChildViewHolder(AnswerViewHolder holder, int flatPosition, com
            .thoughtbot.expandablerecyclerview.models.ExpandableGroup group, int childIndex) {

        // Groups must be HelpSection instances or this cast throws ClassCastException; childIndex
        // indexes into that section's paragraph list.
        HelpParagraph paragraph = ((HelpSection) group).getItems().get(childIndex);
        holder.bind(paragraph.getText());
    }
}
