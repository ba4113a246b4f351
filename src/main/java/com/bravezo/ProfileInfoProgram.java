package com.bravezo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.collections.ProfileFragment;

import zx.xz.StoryGroup;

/**
 * Another user's profile, given by the "userId" extra: the profile tab's ProfileFragment with that
 * id as its "userId" argument. Callers also pass "fromDetails" or "fromSearch", which change
 * nothing here.
 */
public class ProfileInfoProgram extends AppCompatActivity {

    /** The stories ProfileFragment fetched, handed to StoryPlayerActivity ("position" -1). */
    public static StoryGroup storyData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prog_profile_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("userId", getIntent().getStringExtra("userId"));
            ProfileFragment fragment = new ProfileFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.flProfile, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
