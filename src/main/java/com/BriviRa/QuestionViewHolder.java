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

    private TextView questionText;
    private ImageView arrow;

    public QuestionViewHolder(View itemView) {
        super(itemView);
        questionText = itemView.findViewById(R.id.list_item_genre_name);
        arrow = itemView.findViewById(R.id.list_item_genre_arrow);
    }

    private void animateExpand() {
        // Rotates from 360 to 180 degrees about the arrow's centre over 300 ms, and animateCollapse
        // runs the reverse. setFillAfter keeps the final angle; without it the arrow snaps back
        // when the animation ends.
        RotateAnimation rotateAnimation = new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        arrow.startAnimation(rotateAnimation);
    }

    private void animateCollapse() {
        RotateAnimation rotateAnimation = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        arrow.startAnimation(rotateAnimation);
    }

    public void bind(com.thoughtbot.expandablerecyclerview.models.ExpandableGroup question ) {

        // Other group types leave the text untouched, so a recycled row keeps its previous title.
        if (question instanceof HelpSection) {
            questionText.setText(question.getTitle());
        }
    }

    @Override
    public void expand() {
        animateExpand();
    }

    @Override
    public void collapse() {
        animateCollapse();
    }


}
