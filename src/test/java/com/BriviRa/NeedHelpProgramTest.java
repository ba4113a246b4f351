/*
 * Drives the help screen under Robolectric: it checks the list's starting size, expands and
 * collapses answers by tapping questions, and checks that the mail button starts a send intent to
 * the support address. Cell positions shift as answers open, so each index depends on the taps
 * before it.
 */
package com.BriviRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.bravezo.R;
import com.bravezo.TestEnv;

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

        // Tapping the question at position 1 inserts its answer just below, at position 2, so the
        // count goes from 6 to 7.
        TestEnv.cell(list, 1).performClick();
        assertEquals(7, list.getAdapter().getItemCount());
        assertTrue(TestEnv.text(TestEnv.cell(list, 2), R.id.list_item_artist_name).contains("password/reset"));

        // The question that was at 2 is now at 3; opening it makes 8 cells, and tapping position 1
        // again closes only the first answer.
        TestEnv.cell(list, 3).performClick();
        assertEquals(8, list.getAdapter().getItemCount());
        TestEnv.cell(list, 1).performClick();
        assertEquals(7, list.getAdapter().getItemCount());
        assertNotEquals(HelpData.usernameSection(), HelpData.passwordSection());

        help.mailUs(null);
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
