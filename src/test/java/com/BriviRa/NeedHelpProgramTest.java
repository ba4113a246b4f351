package com.BriviRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bravezo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeedHelpProgramTest {

    @Test
    public void questionExpandsToItsAnswerAndCollapsesAndMailUsSendsAMail() {
        NeedHelpProgram help = Robolectric.buildActivity(NeedHelpProgram.class).setup().get();
        RecyclerView list = (RecyclerView) help.findViewById(R.id.recycler_view);
        assertEquals(6, list.getAdapter().getItemCount());

        clickRow(list, 1);
        assertEquals(7, list.getAdapter().getItemCount());
        TextView answer = (TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.list_item_artist_name);
        assertTrue(answer.getText().toString().contains("password/reset"));

        clickRow(list, 3);
        assertEquals(8, list.getAdapter().getItemCount());
        clickRow(list, 1);
        assertEquals(7, list.getAdapter().getItemCount());
        assertNotEquals(HelpData.usernameSection(), HelpData.passwordSection());

        help.mailUs(null);
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    private static void clickRow(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }
}
