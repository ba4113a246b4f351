/*
 * Activity that shows the help sections as an expandable list and offers a mail composer for
 * further support. onCreate sets the static instance field before the adapter exists, because
 * AnswerViewHolder reads its colours through that field when rows are created.
 */
package com.BriviRa;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.bravezo.R;
import com.swipebacklayout.SwipeBackActivity;

public class NeedHelpProgram extends SwipeBackActivity {
    public HelpAdapter adapter;
    public static NeedHelpProgram instance;

    public void mailUs(View v){
        // Set the email address here.
        String[] to = { "support@mail.example" };
// load the composer to send the mail
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        String versionCode="vNA";
        emailIntent.setPackage("com.google.android.gm");
        try {
            // The installed version code becomes the version tag, so 12 gives "v12"; if the
            // package lookup fails, the tag stays "vNA".
            versionCode = "v" +getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "BatchSave " +versionCode+
                "- LoginHelp");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Describe your issue here in details:\n");
        try {
            // If no activity in the targeted package handles the intent, the catch opens a chooser
            // and shows a toast asking the user to pick a mail app.
            startActivity(emailIntent);
        }
        catch (ActivityNotFoundException e){
            startActivity(Intent.createChooser(emailIntent, "Choose e-mail application"));
            Toast.makeText(getApplicationContext(), "Choose e-mail application", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prog_needhelp);
        instance = this;
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are turned off so that expanding or collapsing does not cross-fade the
        // rebound rows; the other default animations still run.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        adapter = new HelpAdapter(HelpData.getSections());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow acts like the back button; super still runs and its result is returned.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
