/*
 * Lists the comments of a post plus a loading row, choosing the row kind only from whether the
 * list entry is null. The click listeners are wired when a CommentRow is created and read the
 * row's adapter position when tapped. A listener therefore always gets an index into the current
 * comments list, which it can use to find the author or the comment. Binding fills the avatar,
 * name, text and the like mark's selected state from the Comment, and the loading row gets neither
 * listeners nor binding.
 */
package com.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravezo.R;
import com.listeners.OnLikeClickListener;
import com.listeners.OnUserClickListener;
import com.squareup.picasso.Picasso;
import com.transforms.ImageTransform;

import java.util.ArrayList;

import zx.xz.Comment;

/**
 * The comments of a post: author's avatar and name, the text and a like mark. A null entry is
 * the row shown while the next page loads. A tap on the avatar or name goes to the
 * OnUserClickListener; a tap on the like mark goes to the OnLikeClickListener, which flips the
 * comment's liked flag, sends the new state and redraws the row.
 */
public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types from getItemViewType and checked in onCreateViewHolder. RecyclerView keeps a
     * separate pool per type, so a loading row is never rebound as a comment row or the other way
     * round.
     */
    private static final int TYPE_COMMENT = 0;
    private static final int TYPE_LOADING = 1;

    private final Context context;
    private ArrayList<Comment> comments;
    private OnUserClickListener onUserClickListener;
    private OnLikeClickListener onLikeClickListener;

    public CommentsAdapter(Context context, ArrayList<Comment> comments) {
        this.context = context;
        this.comments = comments;
    }

    public void setOnUserClickListener(OnUserClickListener listener) {
        onUserClickListener = listener;
    }

    public void setOnLikeClickListener(OnLikeClickListener listener) {
        onLikeClickListener = listener;
    }

    /**
     * Any null entry in the new list shows as the loading row; the whole list is redrawn.
     */
    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With comments [c1, c2, null], positions 0 and 1 get TYPE_COMMENT and position 2 gets
        // TYPE_LOADING.
        return comments.get(position) == null ? TYPE_LOADING : TYPE_COMMENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_LOADING) {
            // The loading row has no fields to fill, so an anonymous ViewHolder just wraps the
            // inflated view.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {
            };
        }
        final CommentRow row = new CommentRow(inflater.inflate(R.layout.item_comment, parent, false));
        // One listener serves both the avatar and the name, so a tap on either reports the same
        // position.
        View.OnClickListener userClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = row.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onUserClickListener != null) {
                    onUserClickListener.onUserClick(position);
                }
            }
        };
        row.avatar.setOnClickListener(userClick);
        row.name.setOnClickListener(userClick);
        row.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at creation, because rows are
                // reused for other comments as the list scrolls.
                int position = row.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onLikeClickListener != null) {
                    onLikeClickListener.onLikeClick(position);
                }
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows have nothing to bind.
        if (!(holder instanceof CommentRow)) {
            return;
        }
        CommentRow row = (CommentRow) holder;
        Comment comment = comments.get(position);
        // The placeholder shows at once, so a reused row does not keep the previous author's
        // avatar while the new one loads.
        Picasso.with(context).load(comment.getAuthor().getProfilePicUrl()).placeholder(R.drawable.item_avatar)
                .transform(new ImageTransform()).into(row.avatar);
        row.name.setText(comment.getAuthor().getUsername());
        row.text.setText(comment.getText());
        // The mark's selected state mirrors the comment's liked flag; after that flag changes, the
        // row must be redrawn for the mark to follow.
        row.like.setSelected(comment.isLiked());
    }

    static class CommentRow extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView text;
        final ImageView like;

        CommentRow(View view) {
            super(view);
            avatar = view.findViewById(R.id.item_avatar);
            name = view.findViewById(R.id.item_title);
            text = view.findViewById(R.id.item_subtitle);
            like = view.findViewById(R.id.item_like);
        }
    }
}
