/*
 * Runs MainActivity under Robolectric with its saved server address pointing at a DmsStubServer in
 * a temporary folder. Each test checks one app job through the entry points the page uses:
 * addresses offered to the WebViewClient, the JavaScript interface, the chrome client's file
 * chooser, and activity results. Answers are read from the last URL the WebView loaded, mostly
 * javascript:dmsappApi calls, and from Robolectric's record of toasts, dialogs and started
 * activities. setUp must run before launch because the activity reads the address when it is
 * created. Work the app does off the main thread is awaited with waitFor.
 */
package com.dy.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.webapp.Utils.MediaStoreUtils;
import com.dy.webapp.stubs.DmsStubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the app through MainActivity as it runs, its address pointed at the DMS stub on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit deletes the folder after each test, so every test gets an empty server folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DmsStubServer stub;
    private String server;
    /**
     * Set by launch; a second launch replaces both this and webView.
     */
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        stub = new DmsStubServer(tmp.newFolder("stub"));
        server = stub.address();
        // Saved before any launch, because MainActivity reads this key while it is created.
        prefs("connectconfig").edit().putString("domminname3", server).commit();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void launch() {
        // setup drives the activity through create, start and resume to a visible state.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv_container);
    }

    private boolean navigate(String url) {
        // Gives the WebViewClient's verdict: true when the app handled the address, false when the
        // WebView should load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private String lastUrl() {
        // The app answers the page through loadUrl("javascript:..."), so its answers show up here.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the app's background work has answered. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s. Idling lets results that background threads
        // posted to the main looper run, and the assert fails the test if they never come.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void launchLoadsSavedAddress() {
        launch();
        assertEquals(server + "dmsapp", lastUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void launchWithoutNetworkShowsErrorWithExitButton() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app's check at launch fails, and it shows the error dialog
        // instead of the page.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is an appcompat AlertDialog, so its title sits in appcompat's alertTitle
        // view.
        assertEquals("系统提示", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("没有可以使用的网络连接，请检查！", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void getVersionAnswersManifestVersionAndAddress() {
        launch();
        // true: the app answered the page itself, and the WebView did not load the address.
        assertTrue(navigate("dms://getversion"));
        // The JSON goes to the page as a single-quoted JavaScript string, and DomminName echoes
        // the saved address.
        assertEquals("javascript:dmsappApi.AppGetVersionSuccess('{\"DeviceType\":\"android\",\"VersionCode\":\"1\","
                + "\"VersionName\":\"1.0\",\"VersionSDK\":\"35\",\"DomminName\":\"" + server + "\"}')", lastUrl());
    }

    @Test
    public void loginKeepsCookieAndStopsClearing() {
        launch();
        // The default of true in the check below means only an explicit false written by the app
        // passes.
        prefs("cookieconfig").edit().putBoolean("isclear", true).commit();
        CookieManager.getInstance().setCookie(server, "sid=1");
        // An address under the saved server is left to the WebView (false); reaching the UserMain
        // page must keep the cookie and turn the flag off.
        assertFalse(navigate(server + "#/base/UserMain"));
        assertEquals("sid=1", CookieManager.getInstance().getCookie(server));
        assertFalse(prefs("cookieconfig").getBoolean("isclear", true));
    }

    @Test
    public void quitDialogFromBackAndFromPage() {
        launch();
        // Back opens the quit dialog rather than closing the activity.
        activity.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        quit.findViewById(R.id.btn_quit_cancel).performClick();
        assertFalse(quit.isShowing());
        assertTrue(navigate("dms://quit"));
        assertTrue(quit.isShowing());
        quit.findViewById(R.id.btn_quit).performClick();
        // Confirming the quit tells the page through AppQuitSuccess.
        assertEquals("javascript:dmsappApi.AppQuitSuccess()", lastUrl());
    }

    @Test
    public void closeWinClearsCookiesNextTimeAndExits() {
        launch();
        // closewin calls System.exit. A SecurityManager whose checkExit throws keeps the JVM
        // running and hands the status to the catch, and the empty checkPermission allows
        // everything else, including putting the old manager back.
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            navigate("dms://closewin");
            fail("System.exit not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests run without this manager.
            System.setSecurityManager(none);
        }
        // The flag must already be saved before exit is called, because exit here throws before
        // anything later could run.
        assertTrue(prefs("cookieconfig").getBoolean("isclear", false));
    }

    @Test
    public void scanCodeSendsQrTextToPage() throws Exception {
        launch();
        assertTrue(navigate("dms://scancode"));
        // The request Intent is used both to build the scan activity and to route its result back
        // to MainActivity.
        IntentForResult scanRequest = shadowOf(activity).getNextStartedActivityForResult();
        CaptureScanActivity scan = Robolectric.buildActivity(CaptureScanActivity.class, scanRequest.intent).setup().get();
        BitMatrix qr = new QRCodeWriter().encode("DMS-42", BarcodeFormat.QR_CODE, 640, 480);
        // An NV21-sized frame is 640*480 = 307200 Y bytes plus 153600 chroma bytes, 460800 in all.
        // Only the Y plane is filled: black modules are 0 and white ones 255. Index i is pixel (i
        // % 640, i / 640), so i = 641 is (1,1). This matches the 640x480 preview size the scan
        // activity reads.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            frame[i] = (byte) (qr.get(i % 640, i / 640) ? 0 : 255);
        }
        // The Camera that CaptureScanActivity opened in onStart, read from its private field.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        // Calls onPreviewFrame synchronously with this frame, so the decode and finish have
        // happened by the next line.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scan.isFinishing());
        // Passes the scan's result code and Intent into MainActivity's onActivityResult.
        shadowOf(activity).receiveResult(scanRequest.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The QR text goes to the page as a double-quoted JavaScript string.
        assertEquals("javascript:dmsappApi.AppGetQRCodeSuccess(\"DMS-42\")", lastUrl());
    }

    @Test
    public void telMailGeoGoToSystem() {
        launch();
        // Each of these schemes must become an ACTION_VIEW Intent carrying the exact same address.
        for (String url : new String[]{"tel:10086", "mailto:a@b.cn", "geo:0,0"}) {
            assertTrue(navigate(url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
    }

    @Test
    public void selectImgRejectsBadParameters() throws Exception {
        launch();
        // Three malformed forms: a path after selectimg, a query that is not JSON, and JSON whose
        // ImgCropSize is a number.
        String[] bad = {"dms://selectimg/?{}", "dms://selectimg?notjson", "dms://selectimg?" + URLEncoder.encode("{\"ImgCropSize\":1}", "UTF-8")};
        for (int i = 0; i < bad.length; i++) {
            assertTrue(navigate(bad[i]));
            // Exactly one new toast per bad address.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            // JSONObject.quote builds the same double-quoted, escaped literal the app sends to
            // AppAlertMsg.
            assertEquals("javascript:dmsappApi.AppAlertMsg(" + JSONObject.quote(ShadowToast.getTextOfLatestToast()) + ")", lastUrl());
        }
        // A bad address must not open the select-image dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /** Picks a photo from the album through the select-image dialog; returns the sampled-down copy. */
    private File pickPhoto() throws Exception {
        // With no query the app uses its defaults and opens the select-image dialog.
        assertTrue(navigate("dms://selectimg"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_pick_photo).performClick();
        IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        File photo = new File(tmp.getRoot(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 64x64 JPEG; pickedPhotoIsSampledDown expects the app's copy to be 8 px wide.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The app writes its sampled-down copy to this fixed file.
        return new File(MediaStoreUtils.IMGPATH, "imagef.jpg");
    }

    @Test
    public void pickedPhotoIsSampledDown() throws Exception {
        launch();
        // 64 px down to 8 px is an eighth of the width.
        assertEquals(8, BitmapFactory.decodeFile(pickPhoto().getPath()).getWidth());
    }

    @Test
    public void uploadSendsImageAndPageGetsItsUrl() throws Exception {
        launch();
        File sampled = pickPhoto();
        // Picking also starts an upload to the local server on a background thread.
        waitFor(() -> lastUrl().contains("AppGetImgSuccess"));
        String name = lastUrl().substring(lastUrl().lastIndexOf('/') + 1, lastUrl().length() - 2);
        assertEquals("javascript:dmsappApi.AppGetImgSuccess('" + server + name + "')", lastUrl());
        // The server stored exactly the bytes of the sampled file, so the multipart body carried
        // them unchanged.
        assertArrayEquals(Files.readAllBytes(sampled.toPath()), Files.readAllBytes(new File(stub.folder, name).toPath()));
    }

    @Test
    public void uploadFailureReasonGoesToPage() throws Exception {
        // Replacing the folder with a plain file makes the server's write fail, and its error
        // message comes back as the failure reason that the app passes on to AppAlertMsg.
        assertTrue(stub.folder.delete() && stub.folder.createNewFile());
        launch();
        pickPhoto();
        waitFor(() -> lastUrl().contains("AppAlertMsg"));
        assertTrue(lastUrl(), lastUrl().contains("Not a directory"));

        // No handler exists under ".../none/", so the server answers 404, and the app reports that
        // the request failed. The new launch reads the changed address.
        prefs("connectconfig").edit().putString("domminname3", server + "none/").commit();
        launch();
        pickPhoto();
        waitFor(() -> lastUrl().contains("AppAlertMsg"));
        assertEquals("javascript:dmsappApi.AppAlertMsg(\"请求URL失败！\")", lastUrl());
    }

    @Test
    public void modifyUrlSavesNameOrRejectsEmptyOne() throws Exception {
        launch();
        // An empty DomminName must be answered with an alert, not saved.
        assertTrue(navigate("dms://modifyurl?" + URLEncoder.encode("{\"DomminName\":\"\"}", "UTF-8")));
        assertEquals("javascript:dmsappApi.AppAlertMsg(\"填写的链接不能为空!\")", lastUrl());
        String other = "http://127.0.0.1:8/";
        assertTrue(navigate("dms://modifyurl?" + URLEncoder.encode("{\"DomminName\":\"" + other + "\"}", "UTF-8")));
        assertEquals("javascript:dmsappApi.AppModifyUrlSuccess()", lastUrl());
        // Saved under the same key that launch reads.
        assertEquals(other, prefs("connectconfig").getString("domminname3", null));
    }

    /** Serves an APK that the device parses as this package signed with archiveSignature; starts the upgrade. */
    private File upgrade(String archiveSignature) throws Exception {
        launch();
        // The server returns this file's bytes for the APK path; the content only has to come back
        // byte for byte.
        stub.apk = tmp.newFile("Android.apk");
        Files.write(stub.apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // The app downloads the package to this fixed file in IMGPATH.
        File target = new File(MediaStoreUtils.IMGPATH, "updata.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[]{new Signature(archiveSignature)};
        PackageManager pm = activity.getPackageManager();
        // The package manager is told which package info to report for the downloaded file's path.
        shadowOf(pm).setPackageArchiveInfo(target.getAbsolutePath(), archive);
        // The installed app's signature is set to 0a0b, which the archive's signature is compared
        // with.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        assertTrue(navigate("dms://upgrade"));
        return target;
    }

    @Test
    public void upgradeInstallsApkSignedAsThisApp() throws Exception {
        File target = upgrade("0a0b");
        // The install Intent is started only after the download finishes on a background thread.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // A file Uri with the APK MIME type.
        assertEquals(Uri.fromFile(target), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(stub.apk.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void upgradeRefusesOtherSignature() throws Exception {
        File target = upgrade("0c0d");
        waitFor(() -> lastUrl().contains("AppAlertMsg"));
        assertTrue(lastUrl().contains("安装包签名校验失败！"));
        // A package with another signature is deleted rather than installed.
        assertFalse(target.exists());
    }

    @Test
    public void clearCookieClearsThemOnNextLaunch() {
        launch();
        CookieManager.getInstance().setCookie(server, "sid=1");
        // clearcookie only records that cookies should go; they are cleared on the next launch.
        assertTrue(navigate("dms://clearcookie"));
        assertEquals("javascript:dmsappApi.AppClearCookieSuccess()", lastUrl());
        launch();
        assertNull(CookieManager.getInstance().getCookie(server));
    }

    @Test
    public void outsideLinkOpensThirdWindow() {
        launch();
        // Addresses under the saved server stay in the app's own WebView; other addresses open
        // ThirdpAcitvity.
        assertFalse(navigate(server + "page"));
        String link = "http://localhost:1/page";
        assertTrue(navigate(link));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Built from the started Intent, so it loads the link carried in that Intent.
        ThirdpAcitvity third = Robolectric.buildActivity(ThirdpAcitvity.class, intent).setup().get();
        assertEquals("第三方窗口", third.getSupportActionBar().getTitle());
        WebView thirdWv = third.findViewById(R.id.thirdp_wv_container);
        assertEquals(link, shadowOf(thirdWv).getLastLoadedUrl());
        // Two history entries let the WebView go back, so back goes back one page instead of
        // finishing.
        shadowOf(thirdWv).pushEntryToHistory(link);
        shadowOf(thirdWv).pushEntryToHistory(link + "2");
        third.onBackPressed();
        assertEquals(1, shadowOf(thirdWv).getGoBackInvocations());
        assertFalse(third.isFinishing());
        Toolbar toolbar = third.findViewById(R.id.activity_thirdp_toolbar);
        // The toolbar's navigation button is its ImageButton child, and clicking it finishes the
        // window.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
        assertTrue(third.isFinishing());
    }

    @Test
    public void pageFileInputGetsPickedFileOrNull() {
        launch();
        List<Uri[]> received = new ArrayList<>();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // true means the app takes over the choice; received collects each value handed to the
        // callback.
        assertTrue(chrome.onShowFileChooser(webView, received::add, null));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));
        chrome.onShowFileChooser(webView, received::add, null);
        // A cancelled chooser with no data must deliver null, which releases the page's file
        // input.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void pageScriptShowsWordsInLongToast() {
        launch();
        ((JavaScriptObject) shadowOf(webView).getJavascriptInterface("android")).funFromAndroid("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
