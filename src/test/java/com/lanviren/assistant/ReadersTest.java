/*
 * Tests the web and text readers. The web reader loads the saved last address, turns typed text
 * into an address or a search, and looks up characters that the page reports through a message
 * port. It opens the meaning drawer on the longest dictionary word and lists the shorter matches.
 * Address suggestions come from a local SuggestServer whose address is set in a system property.
 * The text reader does the same lookup at the cursor of an edit box and shows its matches in a
 * RecyclerView.
 */
package com.lanviren.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.util.Helpers;
import com.lanviren.assistant.util.SizableSlidingDrawer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

import suggest.SuggestServer;

@RunWith(RobolectricTestRunner.class)
public class ReadersTest {
    private static String meaning(ReaderAbstractActivity reader) {
        return ((TextView) reader.findViewById(R.id.wordMeaning)).getText().toString();
    }

    private static boolean drawerOpen(ReaderAbstractActivity reader) {
        return ((SizableSlidingDrawer) reader.findViewById(R.id.drawerMeaning)).isOpened();
    }

    /**
     * last_url is written before the reader is built, so the reader finds it on creation; setClass
     * lets callers pass only the action and data.
     */
    private static ReaderWebActivity openWeb(Intent intent) {
        MainActivity main = AppTestSupport.startApp();
        AppTestSupport.prefs().edit().putString("last_url", "http://example.com/last").commit();
        return Robolectric.buildActivity(ReaderWebActivity.class, intent.setClass(main, ReaderWebActivity.class)).setup().get();
    }

    @Test
    public void webReaderOpensAddressesAndLooksUpTappedCharacters() {
        ReaderWebActivity reader = openWeb(new Intent());
        WebView web = reader.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("the last address", "http://example.com/last", shadow.getLastLoadedUrl());

        AutoCompleteTextView address = reader.findViewById(R.id.addressBar);
        address.setText("example.org");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("http://example.org/", shadow.getLastLoadedUrl());
        address.setText("Beijing news");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("anything else is searched", "http://google.com/search?q=Beijing%20news", shadow.getLastLoadedUrl());

        // The page finishing and the script callback returning '1' make the reader open a message
        // channel, and the test posts from the page's end, index 1 of the first pair.
        shadow.getWebViewClient().onPageFinished(web, "http://example.com/");
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("'1'");
        RoboWebMessagePort page = shadow.getCreatedPorts().get(0)[1];
        // The message carries text and an offset: offset 2 is 北, and the longest word starting
        // there, 北京大学, fills the drawer, with three matches listed and 北 the third.
        page.postMessage(new WebMessage("他在北京大学 2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawerOpen(reader));
        assertEquals("the longest word", "北京大学", meaning(reader));
        // The script sent back calls selection.modify, widening the page selection to the shown
        // word.
        assertTrue("the selection is widened", shadow.getLastEvaluatedJavascript().contains("selection.modify"));
        LinearLayout matches = reader.findViewById(R.id.matchListContainer);
        assertEquals(3, matches.getChildCount());
        matches.getChildAt(2).performClick();
        assertEquals("北", meaning(reader));
        reader.findViewById(R.id.dictFav).performClick();
        assertEquals(1, MyDatabase.getDatabase(reader).size());

        // A message with no match, then "null", closes the drawer.
        page.postMessage(new WebMessage("ab 1"));
        page.postMessage(new WebMessage("null"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawerOpen(reader));

        shadowOf(reader).clickMenuItem(R.id.close_reader);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void sharedLinkOpensAndTheMenuReloads() {
        // A link shared as plain-text ClipData is loaded in place of the last address; reload_page
        // goes back to that link even after another URL was loaded.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        share.setClipData(ClipData.newPlainText("link", "http://example.com/story"));
        ReaderWebActivity reader = openWeb(share);
        ShadowWebView shadow = shadowOf((WebView) reader.findViewById(R.id.webView));
        assertEquals("http://example.com/story", shadow.getLastLoadedUrl());
        ((WebView) reader.findViewById(R.id.webView)).loadUrl("about:blank");
        shadowOf(reader).clickMenuItem(R.id.reload_page);
        assertEquals("http://example.com/story", shadow.getLastLoadedUrl());
    }

    @Test
    public void addressBarSuggestsSearches() throws Exception {
        ReaderWebActivity reader = openWeb(new Intent());
        // The test expects prefix matching: "ni" gives the two phrases starting with it, and "bei"
        // gives one.
        SuggestServer server = new SuggestServer(List.of("ni hao", "nihao ma", "beijing"));
        try {
            System.setProperty(Helpers.SUGGEST_URL_PROPERTY, server.getAddress());
            assertEquals(List.of("ni hao", "nihao ma"), Helpers.query("ni"));
            AutoCompleteTextView address = reader.findViewById(R.id.addressBar);
            ListAdapter suggestions = address.getAdapter();
            address.setText("bei");
            // The suggestion adapter fills later, so the looper idles until one item appears.
            AppTestSupport.idleUntil(() -> suggestions.getCount() == 1);
            assertEquals("beijing", suggestions.getItem(0));
        } finally {
            // Stopped in finally so the server never outlives the test; afterwards the property
            // still points at it, and query returns an empty list.
            server.stop();
        }
        assertTrue("a failed request gives no suggestions", Helpers.query("ni").isEmpty());
    }

    @Test
    public void textReaderLooksUpTheTappedCharacter() {
        MainActivity main = AppTestSupport.startApp();
        ReaderTextActivity reader = Robolectric.buildActivity(ReaderTextActivity.class,
                new Intent(main, ReaderTextActivity.class)).setup().get();
        EditText text = reader.findViewById(R.id.textInput);
        text.setText("我们去长城和北京大学");
        // Cursor 6 is before 北 in 我们去长城和北京大学, so the longest word there is shown and three matches
        // fill the list.
        text.setSelection(6);
        text.performClick();
        assertTrue(drawerOpen(reader));
        assertEquals("北京大学", meaning(reader));
        RecyclerView matchList = reader.findViewById(R.id.matchList);
        assertEquals(3, matchList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.scrollMatch).getVisibility());
        // Measuring and laying the list out at 800 by 200 creates view holders to click; item 1 is
        // 北京.
        matchList.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        matchList.layout(0, 0, 800, 200);
        matchList.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("北京", meaning(reader));

        // At 3 the word is 长城, with the favourite button shown; at 0, 我 has no entry, so the
        // drawer closes.
        text.setSelection(3);
        text.performClick();
        assertEquals("长城", meaning(reader));
        assertEquals("the meanings of its readings", View.VISIBLE, reader.findViewById(R.id.dictFav).getVisibility());
        text.setSelection(0);
        text.performClick();
        assertFalse("no entry for 我", drawerOpen(reader));
    }
}
