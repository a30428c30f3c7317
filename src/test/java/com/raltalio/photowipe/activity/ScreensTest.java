/*
 * Builds the news, save/send choice and info screens on their own and checks what each shows and
 * returns. It also checks how SystemOperations.GetStringForResource ends when a raw resource can't
 * be read. The news test seeds the ViewNewsActivity.PREFS_NAME preferences before building the
 * screen that reads them. The info tests run once at the default size and once with sw600dp, which
 * selects the other preference screen.
 */
package com.raltalio.photowipe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.webkit.WebView;
import android.widget.ListView;

import com.raltalio.photowipe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 13, 14 and 15: news, the save/send choice and the info screen; resource text. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void newsShowsTheStoredHtmlAndMarkAsReadReturnsOne() {
        // The stored HTML holds '#', '%' and non-ASCII letters; the check below expects them
        // unchanged inside BODY tags.
        RuntimeEnvironment.getApplication().getSharedPreferences(ViewNewsActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("newsData", "<p>Brush #2: 100% größer</p>").commit();
        ViewNewsActivity news = Robolectric.buildActivity(ViewNewsActivity.class).setup().get();
        WebView web = news.findViewById(R.id.wv_news);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<BODY><p>Brush #2: 100% größer</p></BODY>"));
        // Marking as read stores newsWereMarkedAsRead, then finishes with result 1.
        news.findViewById(R.id.BtnMarkAsRead).performClick();
        assertTrue(news.getSharedPreferences(ViewNewsActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("newsWereMarkedAsRead", false));
        assertEquals(1, shadowOf(news).getResultCode());
        assertTrue(news.isFinishing());
    }

    @Test
    public void resourceTextThatCannotBeReadEndsInsteadOfHanging() {
        // Every read of the raw resource stream throws, and the assertion inside read fails the
        // test on the 100th attempt, so a loop that keeps retrying after the exception cannot
        // pass; the call must give up and return an empty string.
        Context unreadable = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                Resources real = super.getResources();
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new InputStream() {
                            int reads;

                            @Override
                            public int read() throws IOException {
                                assertTrue("still reading after failed reads", ++reads < 100);
                                throw new IOException("unreadable");
                            }
                        };
                    }
                };
            }
        };
        assertEquals("", SystemOperations.GetStringForResource(R.raw.remove, unreadable));
    }

    @Test
    public void saveSendChoiceListsTheItemsAndReturnsTheTappedRow() {
        Intent intent = new Intent().putStringArrayListExtra("save_items", new ArrayList<>(Arrays.asList("Save", "Send")));
        DialogSaveSendActivity choice = Robolectric.buildActivity(DialogSaveSendActivity.class, intent).setup().get();
        ListView list = choice.findViewById(R.id.save_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Send", list.getAdapter().getItem(1));
        // Tapping row 1 sets RESULT_OK, stores 1 in the static ClickedItem and finishes the choice
        // screen.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
        assertEquals(1, DialogSaveSendActivity.ClickedItem);
        assertTrue(choice.isFinishing());
    }

    @Test
    public void infoOnAPhoneShowsTheInfoScreen() {
        PreferencesFromXml info = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        assertNotNull(info.findPreference("info_app"));
        assertNull(info.findPreference("info_pad"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void infoOnATabletShowsThePadScreen() {
        PreferencesFromXml info = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        assertNotNull(info.findPreference("info_pad"));
        assertNull(info.findPreference("info_app"));
    }
}
