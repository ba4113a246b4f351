package com.BriviRa;

import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravezo.R;

/**
 * This can be extended when you need to do custom work in your question views.
 */
public class QuestionViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

    private TextView genreName;
    private ImageView genreArrow;

    public QuestionViewHolder(View itemView) {
        super(itemView);
        genreName = (TextView) itemView.findViewById(R.id.list_item_genre_name);
        genreArrow = (ImageView) itemView.findViewById(R.id.list_item_genre_arrow);
    }

    private void collapseArrow() {
        // Rotates from 360 to 180 degrees about the arrow's centre over 300 ms, and expandArrow
        // runs the reverse. setFillAfter keeps the final angle; without it the arrow snaps back
        // when the animation ends.
        RotateAnimation rotateAnimation = new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        genreArrow.startAnimation(rotateAnimation);
    }

    private void expandArrow() {
        RotateAnimation rotateAnimation = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        genreArrow.startAnimation(rotateAnimation);
    }

    public void bind(com.thoughtbot.expandablerecyclerview.models.ExpandableGroup question ) {

        // Other group types leave the text untouched, so a recycled row keeps its previous title.
        if (question instanceof HelpSection) {
            genreName.setText(question.getTitle());
        }
    }

    @Override
    public void expand() {
        collapseArrow();
    }

    @Override
    public void collapse() {
        expandArrow();
    }


}
