package com.adapters;

import android.app.Activity;

import com.bravezo.R;
import com.squareup.picasso.Picasso;
import com.transforms.ImageTransform;

import java.util.ArrayList;

import zx.xz.Author;

/**
 * Users found by a search or kept in the history: avatar, user name and full name.
 */
public class UserAdapter extends RowAdapter<Author> {

    public UserAdapter(Activity activity, ArrayList<Author> items) {
        super(activity, items);
    }

    @Override
    protected void showRow(Row row, Author user) {
        Picasso.with(activity).load(user.getProfilePicUrl()).placeholder(R.drawable.item_avatar)
                .transform(new ImageTransform()).into(row.picture);
        row.title.setText(user.getUsername());
        row.subtitle.setText(user.getFullName());
    }
}
