/*
 * Shows the stories in a RecyclerView, one item_story cell each. The avatar is loaded from its URL
 * through ImageTransform, with a placeholder until it arrives, and the name sits underneath. The
 * click listener is set once per cell and passes the avatar ImageView along with the position read
 * at tap time, so the listener gets both the view and the index into the current list. The name
 * colour is chosen from isSuggestion on every bind.
 */
package com.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravezo.R;
import com.listeners.StoryClickListener;
import com.squareup.picasso.Picasso;
import com.transforms.ImageTransform;

import java.util.ArrayList;

import zx.xz.StoryCell;

/**
 * The story tray: a round avatar and the name per story; suggested apps show their name in
 * another colour. A tap goes to the StoryClickListener with the avatar view and the position.
 */
public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.StoryHolder> {

    private final Context context;
    private ArrayList<StoryCell> items;
    private StoryClickListener storyClickListener;

    public StoryAdapter(Context context, ArrayList<StoryCell> items) {
        this.context = context;
        this.items = items;
    }

    public void setStoryClickListener(StoryClickListener listener) {
        storyClickListener = listener;
    }

    public void setItems(ArrayList<StoryCell> items) {
        this.items = items;
        // Replaces the list and redraws every cell.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public StoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final StoryHolder holder = new StoryHolder(LayoutInflater.from(context).inflate(R.layout.item_story, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && storyClickListener != null) {
                    // NO_POSITION taps are dropped, as are all taps while no listener is set.
                    storyClickListener.onStoryClick(holder.avatar, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(StoryHolder holder, int position) {
        StoryCell cell = items.get(position);
        Picasso.with(context).load(cell.profilePicUrl).placeholder(R.drawable.item_avatar)
                .transform(new ImageTransform()).into(holder.avatar);
        holder.name.setText(cell.username);
        // Both colours are set explicitly, because a reused cell may have shown a suggestion
        // before.
        holder.name.setTextColor(ContextCompat.getColor(context,
                cell.isSuggestion ? R.color.item_story_suggested : R.color.item_text));
    }

    static class StoryHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;

        StoryHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.item_avatar);
            name = view.findViewById(R.id.item_title);
        }
    }
}
