/*
 * Extends the post grid with one extra row at position 0, which holds a single FrameLayout made in
 * the constructor; the caller puts the story RecyclerView inside it. Every adapter position is one
 * ahead of the post list: getItemCount adds one and dataIndex subtracts one. ImageGridAdapter uses
 * dataIndex for binding, selection and click callbacks, so the shift reaches all of them.
 */
package com.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import zx.xz.MediaItem;

/**
 * The home feed grid: the story row (with its suggestion cells) at position 0, then the posts.
 * The story row stays hidden until the caller fills and shows it; click positions given to the
 * listener index the post list.
 */
public class FeedAdapter extends ImageGridAdapter {

    private static final int TYPE_STORY_ROW = 1;

    /**
     * One view for the whole life of the adapter, so its stories survive the row being recycled
     * and recreated.
     */
    private final FrameLayout storyRow;

    public FeedAdapter(Context context, ArrayList<MediaItem> items) {
        super(context, items);
        storyRow = new FrameLayout(context);
        storyRow.setVisibility(View.GONE);
    }

    public boolean isStoryRow(int position) {
        return position == 0;
    }

    /** A new RecyclerView inside the story row (a FrameLayout), for the stories. */
    public RecyclerView createStoryRecycler() {
        RecyclerView storyRecycler = new RecyclerView(context);
        storyRow.addView(storyRecycler);
        return storyRecycler;
    }

    @Override
    protected int dataIndex(int position) {
        // Position 3 shows post 2. Position 0 would give -1, which is why the story row is never
        // bound through the superclass.
        return position - 1;
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Posts keep type 0, which the superclass builds as GridCells; only the story row gets
        // type 1, so it never receives the grid's click listeners.
        return isStoryRow(position) ? TYPE_STORY_ROW : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_STORY_ROW) {
            return super.onCreateViewHolder(parent, viewType);
        }
        // A view can have only one parent, and adding one that still has a parent throws
        // IllegalStateException. So if RecyclerView builds a new holder for the row while an old
        // one still holds storyRow, the view is detached first.
        if (storyRow.getParent() != null) {
            ((ViewGroup) storyRow.getParent()).removeView(storyRow);
        }
        storyRow.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(storyRow) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The story row's content is driven by its own RecyclerView, so there is nothing to bind.
        // Skipping it also keeps the superclass from casting its holder to GridCell.
        if (!isStoryRow(position)) {
            super.onBindViewHolder(holder, position);
        }
    }
}
