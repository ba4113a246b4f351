package com.BriviRa;

import java.util.List;

/**

 * This is the answer section item being used in a faq list.
 * It contains a list of all the answers paragraph for a specific question.
 */
public class HelpSection extends com.thoughtbot.expandablerecyclerview.models.ExpandableGroup<HelpParagraph> {

    private static int count;
    private int position;

    public HelpSection(String question, List<HelpParagraph> paragraphs) {
        super(question, paragraphs);
        position = count++;
    }



    public int getPosition() {
        return position;
    }

    /**
     * Sections are equal when getPosition() matches, and question and paragraphs play no part.
     * hashCode returns that same value, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof HelpSection)) return false;

        HelpSection section = (HelpSection) o;

        if (getPosition()==section.getPosition()) {
            return true;
        }
        return false;
    }


    @Override
    public int hashCode() {
        return getPosition();
    }
}
