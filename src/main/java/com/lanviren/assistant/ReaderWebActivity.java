/*
 * Hosts a web page reader in a WebView: the address bar opens a typed address or searches for
 * other text, and a tap on the page is resolved into dictionary matches shown in the meaning
 * drawer. After each page load a script is placed into the page whose tap handler reports the
 * tapped text node's text and the index of the tapped character as "<text> <index>". Below API 23
 * the report comes back through a JavaScript interface named Android; from API 23 it comes over a
 * WebMessagePort that initPort hands to the page. Both paths end in processSelectionData, which
 * looks up words, widens the page selection over the longest match and fills the row of other
 * matches. The last visited address is kept in lastUrl, saved to preferences on destroy and loaded
 * again on the next create.
 */
package com.lanviren.assistant;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.appbrain.AppBrain;
import com.lanviren.assistant.adapter.AutoCompleteAdapter;
import com.lanviren.assistant.data.DictEntry;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * prefs, drawerMeaning, currRecord, matchListContainer, scrollMatch, matchClick, isSimplified and
 * interstitialAd are not declared here, so they are inherited from ReaderAbstractActivity;
 * setupView must run before the views and the drawer are used.
 */
public class ReaderWebActivity extends ReaderAbstractActivity {
    /**
     * Data of the message that carries the port to the page; the page's onmessage handler only
     * reads e.ports[0], so the text itself is not checked there.
     */
    private static final String INIT_PORT_MSG = "InitPortMsg";

    private WebView webView;
    /**
     * Set from the saved preference or a shared address in onCreate, updated by the page-load
     * callbacks, reloaded by the reload item and written back in onDestroy.
     */
    private String lastUrl = null;
    private AutoCompleteTextView addressBar;
    private AutoCompleteAdapter adapter;
    private ProgressBar loadingProgressBar;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (prefs!=null){
            // commit writes synchronously, so the address is stored before the activity is gone;
            // onCreate reads the same "last_url" key.
            prefs.edit().putString("last_url",lastUrl).commit();
        }
    }

    /**
     * Both bridges deliver here, so this may run off the UI thread; every view change is posted
     * with runOnUiThread. A null result, or one that is not "<text> <index>", only closes the
     * drawer.
     */
    private void processSelectionData(String res){
        if (res == null){
            closeDrawer();
            return;
        }
        Log.v(null,"result received: "+res);
        // The last space is the separator, so spaces inside the node text are kept. For "你好 世界 3"
        // the offset is 5, letter becomes 3 and content is "你好 世界", whose charAt(3) is '世'.
        int offset = res.lastIndexOf(' ');
        int letter;
        String content;
        try {
            letter = Integer.parseInt(res.substring(offset+1));
            content = res.substring(0, offset);
            Log.v(null,"extracted letter: "+content.charAt(letter));
        } catch (RuntimeException e) {
            // Not "<text> <index>", such as "null" for a tap outside text.
            closeDrawer();
            return;
        }
        final List<DictEntry> resultList = new ArrayList<>();
        // The return value is used as the number of characters by which the page selection is
        // extended; resultList is filled with the matches for the row below.
        int longest = lookUpWords(content, letter, offset, resultList);
        // currRecord is read after the lookup; when it is null the tap found nothing to show and
        // the drawer is closed instead.
        if (this.currRecord != null) {
            extendSelection(longest);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRecord(currRecord);
                    // The row of matches is only shown when there is a choice, that is two or more
                    // entries; with one or none it is hidden and emptied.
                    if (resultList.size() > 1) {
                        matchListContainer.removeAllViews();
                        // Entries are added from last to first, so the last entry of resultList
                        // becomes the leftmost tile.
                        for (int i = resultList.size() - 1; i >= 0; i--) {
                            try {
                                View row = LayoutInflater.from(ReaderWebActivity.this).inflate(R.layout.small_horiz_tile_item, matchListContainer, false);
                                final DictEntry entry = resultList.get(i);
                                row.setTag(entry);
                                ((TextView) row.findViewById(R.id.flipFrontTopText)).setText(isSimplified ? entry.getSimplified() : entry.getTraditional());
                                if (entry.getHskLevel() != Constants.NOT_HSK) {
                                    // The tile colour comes from the HSK level: level 1 picks
                                    // index 1, level 2 index 5, level 3 index 9, wrapped by the
                                    // palette length with the modulo.
                                    row.findViewById(R.id.animFlipTileFace).setBackgroundColor(Constants.WindowsColors[((entry.getHskLevel() - 1) * 4 + 1) % (Constants.WindowsColors.length)]);
                                } else {
                                    row.findViewById(R.id.animFlipTileFace).setBackgroundColor(0xFFBDB8B8);
                                }
                                if (entry.getHskLevel() != Constants.NOT_HSK) {
                                    ((TextView) row.findViewById(R.id.flipFrontBottomText)).setText("HSK " + String.valueOf(entry.getHskLevel()));
                                } else {
                                    ((TextView) row.findViewById(R.id.flipFrontBottomText)).setText("");
                                }
                                // Only the tile for the last list entry, the first one added, gets
                                // the orange frame; all others get a transparent one.
                                if (i == resultList.size() - 1) {
                                    row.findViewById(R.id.animFlipTile).setBackgroundColor(ContextCompat.getColor(ReaderWebActivity.this, android.R.color.holo_orange_dark));
                                } else {
                                    row.findViewById(R.id.animFlipTile).setBackgroundColor(ContextCompat.getColor(ReaderWebActivity.this, android.R.color.transparent));
                                }
                                row.setOnClickListener(matchClick);
                                matchListContainer.addView(row);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        matchListContainer.setVisibility(View.VISIBLE);
                        scrollMatch.setVisibility(View.VISIBLE);
                    } else {
                        scrollMatch.setVisibility(View.GONE);
                        matchListContainer.removeAllViews();
                    }
                }
            });
        } else {
            closeDrawer();
        }
    }

    private String jsGetWordAtXYStr = "function getWordAtPoint(elem, x, y) {\n"
            + "  if(elem.nodeType == elem.TEXT_NODE) {\n"
            + "    var range = elem.ownerDocument.createRange();\n"
            + "    range.selectNodeContents(elem);\n"
            + "    var currentPos = 0;\n"
            + "    var endPos = range.endOffset;\n"
            + "    while(currentPos + 1 <= endPos) {\n"
            + "      range.setStart(elem, currentPos);\n"
            + "      range.setEnd(elem, currentPos + 1);\n"
            + "      if(range.getBoundingClientRect().left <= x && range.getBoundingClientRect().right  >= x &&\n"
            + "         range.getBoundingClientRect().top  <= y && range.getBoundingClientRect().bottom >= y) {\n"
            + "        var ret = elem.nodeValue.toString() + ' ' + (currentPos).toString();\n"
            + "        var sel = window.getSelection();\n"
            + "        sel.removeAllRanges();\n"
            + "        if (range.toString().match(/[\\u3400-\\u9FBF]/))\n"
            + "        {sel.addRange(range);}\n"
            + "        range.detach();\n"
            + "        return(ret);\n"
            + "      }\n"
            + "      currentPos += 1;\n"
            + "    }\n"
            + "  } else {\n"
            + "    for(var i = 0; i < elem.childNodes.length; i++) {\n"
            + "      var range = elem.childNodes[i].ownerDocument.createRange();\n"
            + "      range.selectNodeContents(elem.childNodes[i]);\n"
            + "      if(range.getBoundingClientRect().left <= x && range.getBoundingClientRect().right  >= x &&\n"
            + "         range.getBoundingClientRect().top  <= y && range.getBoundingClientRect().bottom >= y) {\n"
            + "        range.detach();\n"
            + "        return(getWordAtPoint(elem.childNodes[i], x, y));\n"
            + "      } else {\n"
            + "        range.detach();\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "  return(null);\n"
            + "}    ";


    /**
     * Defines getWordAtPoint(elem, x, y). From an element it descends into the first child whose
     * bounding rectangle contains the point; in a text node it tests each one-character range and
     * checks every client rectangle of it, so characters whose rectangles differ from the node's
     * bounds are still found. On a hit it returns the node text, a space and the character index,
     * and replaces the page selection with that character only when it matches the regex's Unicode
     * range; otherwise it returns null.
     */
    private String jsGetWordAtXYStr2 = "function getWordAtPoint(elem, x, y) {\n"
            + "  if(elem.nodeType == elem.TEXT_NODE) {\n"
            + "    var range = elem.ownerDocument.createRange();\n"
            + "    range.selectNodeContents(elem);\n"
            + "    var currentPos = 0;\n"
            + "    var endPos = range.endOffset;\n"
            + "    while(currentPos + 1 <= endPos) {\n"
            + "      range.setStart(elem, currentPos);\n"
            + "      range.setEnd(elem, currentPos + 1);\n"
            + "      var rects = range.getClientRects ();\n"
            + "      for (var i = 0; i < rects.length; i++) {\n"
            + "          var rect = rects[i];\n"
            + "          if (rect.left <= x && rect.right  >= x &&\n"
            + "              rect.top  <= y && rect.bottom >= y) {\n"
            + "              var ret = elem.nodeValue.toString() + ' ' + (currentPos).toString();\n"
            + "              var sel = window.getSelection();\n"
            + "              sel.removeAllRanges();\n"
            + "              if (range.toString().match(/[\\u3400-\\u9FBF]/))\n"
            + "              {sel.addRange(range);}\n"
            + "              range.detach();\n"
            + "              return(ret);\n"
            + "          }\n"
            + "      }\n"
            + "      currentPos += 1;\n"
            + "    }\n"
            + "  } else {\n"
            + "    for(var i = 0; i < elem.childNodes.length; i++) {\n"
            + "      var range = elem.childNodes[i].ownerDocument.createRange();\n"
            + "      range.selectNodeContents(elem.childNodes[i]);\n"
            + "      if(range.getBoundingClientRect().left <= x && range.getBoundingClientRect().right  >= x &&\n"
            + "         range.getBoundingClientRect().top  <= y && range.getBoundingClientRect().bottom >= y) {\n"
            + "        range.detach();\n"
            + "        return(getWordAtPoint(elem.childNodes[i], x, y));\n"
            + "      } else {\n"
            + "        range.detach();\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "  return(null);\n"
            + "}    ";

    /**
     * This is the bridge used below API 23. Clicks call Android.returnResult, the JavaScript
     * interface that onCreate adds under that name. evaluateJavascript needs KitKat,
     * so older devices get no click handler.
     */
    public void injectScript() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.v(null,"injecting script");
            // The function is added as a SCRIPT element in the head so that it stays defined for
            // the click handler; window.onclick passes the event target and its coordinates. The
            // '1' return only tells the callback that evaluation finished.
            webView.evaluateJavascript("(function(){var x = document.createElement(\"SCRIPT\"); x.text = " + jsGetWordAtXYStr2 + ";" +
                    "document.getElementsByTagName('head')[0].appendChild(x);window.onclick = function(event){Android.returnResult(getWordAtPoint(event.target, event.x, event.y));};return '1'})()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.v(TAG,"SELECTION:" + s);
                }

            });
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        Menu menu = mode.getMenu();
        // Clearing the menu before the action mode starts leaves it with no items when text is
        // selected in the page.
        menu.clear();
        //completely disable the Android context menu actions (that show up when user touches webView or selects text)
        super.onActionModeStarted(mode);
    }

    private void extendSelection(final int time){
        // A count of zero means nothing to extend, so no script is run.
        if (time ==0){
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script already holds one modify call and the loop adds time minus one,
                    // giving exactly time calls; a count of 3 extends the selection forward by
                    // three characters.
                    String script =
                            "var selection = window.getSelection();\n" +
                                    "selection.modify(\"extend\", \"forward\", \"character\");\n";
                    for (int i = 1; i< time; i++){
                        script += "selection.modify(\"extend\", \"forward\", \"character\");\n";
                    }
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            //s contains the resulting string value returned from the Javascript.
                        }
                    });
                }
            }
        });
    }

    private void closeKeyboard(){
        // Check if a view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Clearing focus on the decor view also takes the caret out of the address bar after the
        // keyboard is hidden.
        getWindow().getDecorView().clearFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView(R.layout.reader_web_activity);
        // A shared web address read below replaces this saved value, so shared links win over the
        // last visited page.
        lastUrl = prefs.getString("last_url",null);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        boolean hasUrl = false;
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type) && Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                // The first clip item whose text matches Patterns.WEB_URL becomes the page to load
                // and ends the loop; items without a matching text are passed over.
                for (int i=0; i<intent.getClipData().getItemCount(); i++){
                    ClipData.Item item = intent.getClipData().getItemAt(i);
                    if (item.getText()!=null) {
                        String shareData = item.getText().toString();
                        if (android.util.Patterns.WEB_URL.matcher(shareData).matches()){
                            lastUrl = shareData;
                            hasUrl = true;
                            break;
                        }
                    } else if (item.getUri()!=null){
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(item.getUri())));
                            String line = reader.readLine();
                            reader.close();
                            Log.d(TAG, "onCreate: "+line);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Shown whenever a send intent arrives without a usable address, including intents of
            // other types, which are not read at all.
            if (!hasUrl){
                Toast.makeText(this,"Shared data does not contain a valid web address",Toast.LENGTH_LONG).show();
            }
        }
        addressBar = (AutoCompleteTextView) findViewById(R.id.addressBar);
        addressBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        addressBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done action opens the text; returning false for other actions leaves
                // them to the default handling.
                if (i==EditorInfo.IME_ACTION_DONE) {
                    openUrl(textView.getText().toString());
                    closeKeyboard();
                    return true;
                }
                return false;
            }
        });

        addressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerMeaning.isOpened()){
                    drawerMeaning.close();
                }
            }
        });

        // Installed before the adapter so typed text and text picked from suggestions both pass
        // through the same filter.
        addressBar.setFilters(new InputFilter[] { filter });

        adapter = new AutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line);
        addressBar.setAdapter(adapter);

        addressBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is checked against the current count before reading, since the
                // adapter's content can change between showing the list and the click.
                if (adapter.getCount()>i) {
                    String data = adapter.getItem(i);
                    openUrl(data);
                    closeKeyboard();
                }
            }
        });

        loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        loadingProgressBar.setVisibility(View.GONE);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // The bar, focus, lastUrl and drawer are updated here as well as in
                // onPageFinished, so on levels that call both the later call simply repeats the
                // same state.
                addressBar.setText(url);
                // API 22 never calls this callback, so onPageFinished injects for it.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP  && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    injectScript();
                }
                view.requestFocus();
                lastUrl = url;
                closeDrawer();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url,favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // API 23 and up talks to the page over a message port. Older levels use the
                // JavaScript interface once the page has finished.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    initPort(view,url);
                } else {
                    addressBar.setText(url);
                    injectScript();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ReaderWebActivity.this, R.string.page_loaded_reader_ready,Toast.LENGTH_SHORT).show();
                        }
                    });
                    view.requestFocus();
                    lastUrl = url;
                    closeDrawer();
                }
            }
        }) ;

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                loadingProgressBar.setProgress(newProgress);
                // The bar is visible while progress is below 90 and hidden from 90 on: 45 shows
                // it, 95 hides it.
                if (newProgress < 90) {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                } else {
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // From API 23 initPort uses a message port instead, so the interface is only added where
        // injectScript's handler calls it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The bridge that injectScript's clicks call as Android.returnResult.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void returnResult(String res) {
                    // WebView calls interface methods on a background thread, which is why
                    // processSelectionData posts its view work to the UI thread.
                    processSelectionData(res);
                }
            }, "Android");
        }
        // With no saved or shared address a default news page is opened, chosen by whether the
        // build is a debug build.
        if (lastUrl == null) {
            if (Helpers.isDebug(this)) {
                webView.loadUrl("http://www.bbc.com/zhongwen/simp");
            } else {
                webView.loadUrl("http://news.cn");
            }
        } else{
            webView.loadUrl(lastUrl);
        }
        // Right after loadUrl this may still show the WebView's previous address; the page-load
        // callbacks write the loaded URL into the bar.
        addressBar.setText(webView.getUrl());
        // The flag is cleared before the dialog is shown, so the notice appears once; for ads-free
        // users the flag is never cleared and the notice is never shown.
        if (prefs.getBoolean("firstRunWebReader",true) && !Helpers.isAdsFree(this)){
            prefs.edit().putBoolean("firstRunWebReader",false).commit();
            Helpers.showMessageOKCancel(this,"Information","Please, remember this is a BETA functionality. If you experience problems, please let us know via e-mail. We will try to improve it.", null , null);
        }
    }

    /**
     * Needs API 23, which onPageFinished checks. The port must only be sent after the injected
     * script has run, otherwise the page has no onmessage handler to keep it; sending from the
     * evaluation callback keeps that order.
     */
    private void initPort(final WebView webView, final String url){
        Log.v(null,"injecting script2");
        // Besides getWordAtPoint, the script sets window.onclick to post each result on a global
        // port, and the expression also assigns the page's global onmessage so that the first
        // message stores e.ports[0] in that port variable.
        webView.evaluateJavascript("(function(){var x = document.createElement(\"SCRIPT\"); x.text = " + jsGetWordAtXYStr2 + ";" +
                "document.getElementsByTagName('head')[0].appendChild(x);window.onclick = function(event){port.postMessage(getWordAtPoint(event.target, event.x, event.y));};var y = document.createElement(\"SCRIPT\"); y.text = onmessage = function (e) {\n" +
                "   port = e.ports[0];\n" +
                "   console.log('Port connected');\n" +
                "};document.getElementsByTagName('head')[0].appendChild(y);return '1'})()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.v(TAG,"SELECTION:" + s);
                // channel[0] stays on the Java side and receives the page's results; channel[1] is
                // given away to the page and cannot be used here afterwards.
                WebMessagePort[] channel = webView.createWebMessageChannel();
                channel[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage( WebMessagePort port, WebMessage message) {
                        processSelectionData(message.getData());
                    }
                });
                // The target origin is taken from the loaded URL, so the message is only delivered
                // when the page's origin matches it.
                webView.postWebMessage(new WebMessage(INIT_PORT_MSG,
                        new WebMessagePort[] {channel[1]}), Uri.parse(url));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReaderWebActivity.this, R.string.page_loaded_reader_ready,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Used on the address bar. Returning "" drops the whole inserted chunk, returning null keeps
     * it as typed.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence charSequence, int start,
                                   int end, Spanned spanned, int destart, int dEnd) {
            for (int i = start; i < end; i++) {
                // The dot test is on the full current text, not on the text before the cursor:
                // with "news." a typed space is dropped, with "news" it is kept.
                if (Character.isSpaceChar(charSequence.charAt(i)) && spanned.toString().endsWith(".")) return "";
            }
            return null;
        }
    };

    /**
     * The meaning drawer is closed first so the new page is not covered by an old result.
     */
    private void openUrl(String data){
        drawerMeaning.close();
        if (android.util.Patterns.WEB_URL.matcher(data).matches()) {
            String url = data;
            if (!url.startsWith("http")){
                url = "http://" + url + (url.indexOf('/')==-1? "/" : "");
            }
            addressBar.setText(url);
            webView.loadUrl(url);
        } else {
            Uri.Builder b = new Uri.Builder();
            b.scheme("http");
            b.authority("google.com");
            b.appendEncodedPath("search");
            b.appendQueryParameter("q", data);
            try {
                // Passing through URL only checks that the built string is a valid URL; a
                // malformed one is logged and nothing is loaded.
                URL url = new URL(b.build().toString());
                webView.loadUrl(url.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then walks back through the WebView history, and only on
        // the first history entry leaves the activity.
        if (drawerMeaning.isOpened()){
            drawerMeaning.close();
        } else if (webView.copyBackForwardList().getCurrentIndex()>0){
            webView.goBack();
        } else {
            // A loaded interstitial is preferred and its conversion event is sent; without one
            // AppBrain may show its own, unless the user is ads-free. super.onBackPressed then
            // finishes the activity.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                AppBrain.getAdvertiserService().sendConversionEvent("bigAd", 1);
            } else if (!Helpers.isAdsFree(this)) {
                AppBrain.getAds().maybeShowInterstitial(this);
            }
            super.onBackPressed();
        }
        // Runs after any of the three branches, so the match row is always hidden when back is
        // pressed.
        if (scrollMatch!=null && scrollMatch.getVisibility() == View.VISIBLE){
            scrollMatch.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.reader,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close uses the same ad steps as leaving with back, then finishes the activity.
        if (item.getItemId() == R.id.close_reader){
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                AppBrain.getAdvertiserService().sendConversionEvent("bigAd", 1);
            } else if (!Helpers.isAdsFree(this)) {
                AppBrain.getAds().maybeShowInterstitial(this);
            }
            finish();
        } else if (item.getItemId() == R.id.reload_page){
            // lastUrl holds the address last reported by the page-load callbacks, so this reloads
            // the current page and hides the drawer.
            webView.loadUrl(lastUrl);
            closeDrawer();
        }
        return super.onOptionsItemSelected(item);
    }
}
