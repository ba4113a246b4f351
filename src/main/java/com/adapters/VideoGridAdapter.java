package com.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.bravezo.R;

import java.io.File;
import java.util.ArrayList;

import zx.xz.ImageItem;

/**
 * The grid of saved videos: a frame of each video with the video mark. A tap goes to
 * OnItemClickListener.openVideo, a long press to OnItemLongClickListener; in selection mode both
 * check or uncheck the video.
 */
public class VideoGridAdapter extends FileGridAdapter {

    public interface OnItemClickListener {
        void openVideo(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongPress(int position);
    }

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public VideoGridAdapter(Context context, ArrayList<ImageItem> items) {
        super(context, items);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /** Redraws the video at position, or drops it from the list when its file is gone. */
    public void refreshItem(int position) {
        ImageItem item = items.get(position);
        if (new File(item.path).exists()) {
            notifyItemChanged(position);
        } else {
            items.remove(position);
            selected.remove(item);
            notifyItemRemoved(position);
        }
    }

    /**
     * Starts selection mode: visibility is the check boxes' (0 = View.VISIBLE); position is
     * selected at once unless it is -1.
     */
    public void enterEditMode(int position, int visibility) {
        startSelection(position, visibility);
    }

    @Override
    protected void showPicture(GridCell cell, ImageItem item) {
        cell.mark.setImageResource(R.drawable.item_mark_video);
        cell.mark.setVisibility(View.VISIBLE);
        final ImageView image = cell.image;
        final String path = item.path;
        image.setImageDrawable(null);
        image.setTag(path);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            }

            @Override
            protected void onPostExecute(Bitmap frame) {
                // The cell may show another video by now.
                if (frame != null && path.equals(image.getTag())) {
                    image.setImageBitmap(frame);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCellClick(View view, int position) {
        if (onItemClickListener != null) {
            onItemClickListener.openVideo(position);
        }
    }

    @Override
    protected void onCellLongClick(int position) {
        if (onItemLongClickListener != null) {
            onItemLongClickListener.onItemLongPress(position);
        }
    }
}
