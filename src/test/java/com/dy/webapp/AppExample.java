/*
 * Drives MainActivity under Robolectric for the addresses given in the urls system property, and
 * prints what each one caused. It points the saved server address at a DmsStubServer, launches the
 * activity, then offers each address to the WebViewClient as a page navigation. The WebView loads
 * the address itself only when the client does not take it. Before each step it records the last
 * loaded URL, the latest dialog, the toast count and the count of app threads. Afterwards it
 * prints only what changed: a new loaded URL, started activities, a new toast, or a newly shown
 * dialog's visible texts.
 */
package com.dy.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dy.webapp.stubs.DmsStubServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the app under Robolectric against the DMS stub on 127.0.0.1 and hands it, as navigations by
 * the page, each address of -Durls (space-separated); after each prints what the app did.
 * mvn -B test -Dtest=AppExample -Durls="dms://getversion dms://clearcookie"
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        // Uploads sent to the server are written into this new temporary folder.
        DmsStubServer stub = new DmsStubServer(Files.createTempDirectory("dms-stub").toFile());
        // On launch MainActivity loads this address plus "dmsapp", as MainActivityTest checks, so
        // the page and its uploads go to the local server.
        RuntimeEnvironment.getApplication().getSharedPreferences("connectconfig", Context.MODE_PRIVATE)
                .edit().putString("domminname3", stub.address()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.wv_container);
        ShadowWebView page = shadowOf(webView);
        System.out.println("launched: " + page.getLastLoadedUrl());
        // An unset or blank property splits into one empty string, which the continue skips, so
        // only the launch line is printed.
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            if (url.isEmpty()) continue;
            String loaded = page.getLastLoadedUrl();
            Dialog dialog = ShadowDialog.getLatestDialog();
            int toasts = ShadowToast.shownToastCount();
            long threads = appThreads();
            System.out.println("> " + url);
            // As in a real WebView, true means the app dealt with the address itself, and false
            // means the page would load it.
            if (!page.getWebViewClient().shouldOverrideUrlLoading(webView, url)) webView.loadUrl(url);
            // Runs the work that is already posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // Waits up to 300 × 50 ms = 15 s for Thread-N threads to fall back to the count before
            // this step. Idling between sleeps lets results that those threads post to the main
            // looper reach the WebView.
            for (int i = 0; i < 300 && appThreads() > threads; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!page.getLastLoadedUrl().equals(loaded)) System.out.println("  loaded: " + page.getLastLoadedUrl());
            // getNextStartedActivity takes each Intent off the queue, so every started activity is
            // printed once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + started.toUri(0));
            }
            if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            Dialog shown = ShadowDialog.getLatestDialog();
            // Only a dialog other than the one seen before the step counts, and only while it is
            // still showing.
            if (shown != null && shown != dialog && shown.isShowing()) {
                System.out.println("  dialog:" + texts(shown.getWindow().getDecorView()));
            }
        }
        stub.stop();
    }

    /** The app's background work runs in plain threads, named Thread-N. */
    private static long appThreads() {
        // Counts every live JVM thread whose name starts with "Thread-", the default name of an
        // unnamed new Thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Thread-")).count();
    }

    private static String texts(View view) {
        // Buttons are TextViews too, so their captions print; hidden views add nothing.
        if (view instanceof TextView) return view.isShown() ? " [" + ((TextView) view).getText() + "]" : "";
        StringBuilder texts = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither a TextView nor
        // a ViewGroup gives "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
