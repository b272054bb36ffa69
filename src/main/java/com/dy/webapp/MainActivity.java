package com.dy.webapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.webapp.Utils.FileUtil;
import com.dy.webapp.Utils.MediaStoreUtils;
import com.dy.webapp.Utils.NetUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * url的请求格式：
 * dms://getversion   获取当前版本信息
 * dms://scancode   扫码
 * dms://closewin  关闭窗口
 * dms://quit   退出当前应用程序
 * dms://modifyurl   修改请求的url
 * dms://upgrade 升级
 * dms://clearcookie 清除cookie
 * dms://selectimg  选择图片
 *
 *
 * 三方请求：不属于当前域名的 http 链接
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the scan activity. onActivityResult matches on it, so it must stay distinct
     * from the other request codes below (50, 51, 60, 61, 70, 71 and 3).
     */
    private static final int SCAN_RESULT_CODE = 0;

    private WebView containerWv;

    private ProgressDialog pDialog;

    private String domminname = "http://203.0.113.10:8086/";
    /**
     * Fallback fourth argument to FileUtil.saveFile. It is used whenever imgCropSize is 2 or less,
     * including the 0 set when the page sends no ImgCropSize.
     */
    private int defaultImgCropSize = 8;

    private Context mContext;

    private Dialog quitDialog;
    private View mQuitDialogView;

    private Dialog selImgDialog;
    private View mSelImgDialogView;

    /**
     * Evaluated once at class load. It picks between the KitKat-and-later picker flow and the
     * older picker and crop intents in bindSelectImgDialogEvent.
     */
    private static final boolean mIsKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    /**
     * Request codes for the image chain. Each pick or take code is paired with a crop-result code,
     * and onActivityResult dispatches on these exact values.
     */
    private static final int SELECT_A_PICTURE = 50;
    private static final int SET_ALBUM_PICTURE = 51;
    private static final int SELECET_A_PICTURE_AFTER_KIKAT = 60;
    private static final int SET_ALBUM_PICTURE_AFTER_KIKAT = 61;

    private static final int TAKE_A_PICTURE = 70;
    private static final int SET_ALBUM_TAKEPHOTO = 71;


    private static final int FILE_SELECT_CODE = 3;

    /**
     * WebView file-upload callbacks. Each chooser request sets only one of them, and both are
     * nulled after the FILE_SELECT_CODE result.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    /**
     * Path of the resized image to upload. It is written on the main thread in onActivityResult
     * and read by uploadImageRunnable on its worker thread.
     */
    private String uploadTempImagepath;

    private boolean imgCrop;

    private int imgCropSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            mContext = this;

            // Checked before the WebView is touched. Throwing here skips all setup and goes
            // straight to the exit dialog in the catch block.
            if(!isNetworkConnected(mContext))  throw new Exception("没有可以使用的网络连接，请检查！");

            containerWv = findViewById(R.id.wv_container);

            containerWv.getSettings().setDefaultTextEncodingName("UTF-8");
            containerWv.getSettings().setJavaScriptEnabled(true);
            containerWv.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("dms://getversion")) { /////版本
                        getVersion();
                        return true;

                    } else if (url.startsWith(domminname + "#/base/UserMain")) { /////登录成功
                        CookieSyncManager.createInstance(mContext);
                        CookieManager cookieManager = CookieManager.getInstance();
                        String re = cookieManager.getCookie(domminname);
                        cookieManager.setCookie(domminname, re);///重新设置一下cookie

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CookieSyncManager.getInstance().sync();
                        } else {
                            CookieManager.getInstance().flush();
                        }

                        // A non-empty cookie cancels any pending clear request, so the next launch
                        // keeps the session.
                        if(!TextUtils.isEmpty(re)) setIsClear(false);

                        return false;

                    } else if (url.startsWith("dms://quit")) { /////返回退出
                        quitDialog.show();
                        return true;
                    } else if (url.startsWith("dms://closewin")) { ///////关闭窗口
                        // The dialog is dismissed before doExit, which flags cookies for clearing
                        // and ends the process.
                        quitDialog.dismiss();
                        doExit();
                        return true;
                    } else if (url.startsWith("dms://scancode")) { ///打开app端扫描二维码
                        Intent intent = new Intent(
                                mContext,
                                CaptureScanActivity.class);

                        startActivityForResult(intent,
                                SCAN_RESULT_CODE);
                        return true;
                    } else if(url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:")){ /////交给系统应用处理
                        // Handed to whichever system app handles the tel, mailto or geo scheme.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }else if (url.startsWith("dms://selectimg")){
                        // The dialog opens only when the parameters parse. Otherwise the parser
                        // has already reported the error to the page.
                        if(parseSelectimgParameters(url)) selImgDialog.show();

                        return true;
                    }else if(url.startsWith("dms://modifyurl")){
                        parseModifyurlParameters(url);
                        return true;
                    }else if(url.startsWith("dms://upgrade")){
                        downLoadApk();
                        return true;
                    } else if(url.startsWith("dms://clearcookie")){
                        clearCookieCallBack();
                        return true;
                    }

                    else if (!url.startsWith(domminname)) { ////三方请求
                        // Reached by any remaining address not under domminname, such as another
                        // host's http link. thirdpartyUrl then ignores non-http schemes.
                        thirdpartyUrl(url);
                        return true;
                    }

                    return false;
                }
            });
            // Exposes a JavaScriptObject to page scripts under the global name "android".
            containerWv.addJavascriptInterface(new JavaScriptObject(mContext), "android");
            containerWv.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Lollipop-and-later path. The callback is held until onActivityResult
                    // delivers the chosen file for FILE_SELECT_CODE.
                    mUploadCallbackAboveL = filePathCallback;
                    startFileChooser();
                    return true;
                }

                // 旧版 WebView 的文件选择
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    // Not an override, so nothing in the compiler checks this signature; the older
                    // WebView chooser path stores its single-Uri callback here.
                    mUploadMessage = uploadMsg;
                    startFileChooser();
                }
            });

            String _domainname= getConnectconfig();
            if(TextUtils.isEmpty(_domainname)) {
                setConnectconfig();
            } else{
                domminname = _domainname;
            }

            // Applies a clear requested through clearCookie in an earlier session. The flag stays
            // true until a later login page finds a cookie.
            if(getIsClear()){
                CookieSyncManager.createInstance(mContext);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
            }

            containerWv.loadUrl(domminname+"dmsapp");

            // quickDialog receives the dialog fields while they are still null, so a new Dialog is
            // always built here. The bind methods then wire the buttons on the views these calls
            // inflated and stored.
            quitDialog = quitDialogM();
            bindQuitDialogEvent();

            selImgDialog = selImgDialogM();
            bindSelectImgDialogEvent();

        }catch(final Exception ex){
            new AlertDialog.Builder(mContext).setCancelable(false).setTitle("系统提示").setMessage(ex.getMessage())
                    .setNegativeButton("退出",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doExit();
                        }
                    }).show();
        }

    }


    /**
     * Every preference file is opened in private mode through mContext, so this only works after
     * onCreate has assigned mContext.
     */
    private SharedPreferences getSharedPreferences(String config){
        return mContext.getSharedPreferences(config,MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, so the address is on disk before the method returns.
     */
    private void setConnectconfig(){
        SharedPreferences settings= getSharedPreferences("connectconfig");
        SharedPreferences.Editor mEditor = settings.edit();
        mEditor.putString("domminname3", domminname);
        mEditor.commit();
    }

    private String getConnectconfig(){
        // Returns null when nothing was ever saved, which onCreate treats as the first run.
        return getSharedPreferences("connectconfig").getString("domminname3", null);
    }

    private boolean getIsClear(){
        // Defaults to false, so cookies survive until clearCookie has been called at least once.
        return getSharedPreferences("cookieconfig").getBoolean("isclear",false);
    }

    private void setIsClear(boolean value){
        SharedPreferences settings= getSharedPreferences("cookieconfig");
        SharedPreferences.Editor mEditor = settings.edit();
        mEditor.putBoolean("isclear",value );
        mEditor.commit();
    }

    private boolean parseSelectimgParameters(String url) {

        // Reset first, so a request without options cannot reuse those of a previous one.
        imgCrop=false;
        imgCropSize=0;
        boolean isselimg=true;
        if(url.indexOf("?") != -1) {
            int n=15; if(url.indexOf("?") != n) { SendH5Message(String.format("参数格式不正确！%1$s", url)); isselimg=false;} else { try{

                String str = URLDecoder.decode(url.substring(n+1),"UTF-8");

                JSONObject jsonObject =new JSONObject(str);

                if(jsonObject.has("ImgCrop")){
                    imgCrop=jsonObject.getBoolean("ImgCrop");
                }

                if(jsonObject.has("ImgCropSize")){
                    imgCropSize=jsonObject.getInt("ImgCropSize");
                    if(imgCropSize<2) { SendH5Message(String.format("参数格式不正确！%1$s", url)); isselimg=false;}
                }

            }catch(Exception ex){
                SendH5Message(ex.getMessage()); isselimg=false;
            }}
        }
        return isselimg;
    }

    private void parseModifyurlParameters(String url){
        int n=15;
        if(url.indexOf("?") != n) { SendH5Message(String.format("参数格式不正确！%1$s",url));} else {try{

            String str = URLDecoder.decode(url.substring(n+1),"UTF-8");
            JSONObject jsonObject =new JSONObject(str);
            String _domminName= jsonObject.getString("DomminName");

            if (TextUtils.isEmpty(_domminName)) {
                SendH5Message("填写的链接不能为空!");
            } else {

                // Only the field and the preference change; the current page is not reloaded. The
                // new address applies to later URL checks, uploads and downloads, and the page is
                // told through AppModifyUrlSuccess.
                domminname = _domminName;
                setConnectconfig();
                containerWv.loadUrl("javascript:dmsappApi.AppModifyUrlSuccess()");
            }

        }catch(Exception ex){
            SendH5Message(ex.getMessage());
        }}
    }

    /**
     * Sends an object with DeviceType, VersionCode, VersionName, VersionSDK and DomminName to
     * AppGetVersionSuccess. Failures are only logged, so in that case the page gets no callback.
     */
    private void getVersion(){
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi=pm.getPackageInfo(mContext.getPackageName(), 0);

            int versioncode = pi.versionCode;
            String versionName=pi.versionName;

            String jsonversion=String.format("{\"DeviceType\":\"%1$s\",\"VersionCode\":\"%2$s\",\"VersionName\":\"%3$s\",\"VersionSDK\":\"%4$s\",\"DomminName\":\"%5$s\"}","android",versioncode,versionName,Build.VERSION.SDK_INT,domminname);
            // The JSON is placed inside single quotes, so the page function receives it as a
            // string rather than an object.
            String str=String.format("javascript:dmsappApi.AppGetVersionSuccess('%1$s')",jsonversion);

            containerWv.loadUrl(str);
        }catch (Exception e){

            Log.e("VersionInfo", "Exception", e);
        }
    }

    @Nullable
    private File getFileFromServer(String path,ProgressDialog pd) throws Exception{
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Only the connect phase is limited to 5 seconds; no read timeout is set here.
        conn.setConnectTimeout(5000);
        int maxTotal=conn.getContentLength();
        pd.setMax(maxTotal);

        InputStream is = conn.getInputStream();

        new MediaStoreUtils();
        File file = new File(MediaStoreUtils.IMGPATH,"updata.apk");
        BufferedInputStream bis = new BufferedInputStream(is);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len ;
            int total=0;
            while((len =bis.read(buffer))!=-1){
                fos.write(buffer, 0, len);
                total+= len;
                pd.setProgress(total);
            }
        } finally {
            if (fos != null) fos.close();
            bis.close();
            is.close();
            conn.disconnect();
        }
        return  file;
    }

    /**
     * Shows a non-cancelable horizontal progress dialog, then downloads on a new thread. Any
     * failure, including a signature mismatch, goes to the handler as what 2002, which dismisses
     * the dialog and reports the text to the page.
     */
    private void downLoadApk() {

        pDialog = new ProgressDialog(mContext);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMessage("正在下载，请稍候...");
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();

        new Thread(){
            public void run() {

                try {
                    File file =getFileFromServer(domminname + "Content/Chrome/Android.apk", pDialog);
                    // The downloaded file is deleted and never installed unless its package name
                    // and signatures equal those of this installed app.
                    if (!isSignedAsThisApp(file)) {
                        file.delete();
                        throw new Exception("安装包签名校验失败！");
                    }
                    // Waits 3 seconds on the worker thread before the installer is started.
                    sleep(3000);
                    installApk(file);
                    pDialog.dismiss();
                } catch (Exception e) {
                    Message message = handler.obtainMessage();
                    message.what = 2002;
                    message.obj = e.toString();
                    handler.sendMessage(message);
                }
            }}.start();

    }

    /**
     * Returns false when the archive cannot be parsed, has no signatures or names another package.
     * Otherwise it returns true only if both signature arrays match element by element, in order.
     */
    private boolean isSignedAsThisApp(File file) throws Exception {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
        return Arrays.equals(archive.signatures, installed.signatures);
    }

    /**
     * Starts the system installer in a new task, then ends this process at once, so nothing the
     * caller runs after this call executes.
     */
    private void installApk(File file) {
        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void thirdpartyUrl(String url) {///////三方请求

        // Only addresses starting with "http" (which includes https) open in ThirdpAcitvity,
        // passed as the "thirdurl" extra; other schemes are ignored.
        if (url.startsWith("http")) {
            Intent intent = new Intent();
            intent.setClass(mContext, ThirdpAcitvity.class);
            intent.putExtra("thirdurl", url);
            startActivity(intent);
        }

    }

    /**
     * Opens a system chooser for any openable file type, and the result returns under
     * FILE_SELECT_CODE.
     */
    private void startFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "选择文件"), FILE_SELECT_CODE);
    }

    /**
     * Only flags cookies for clearing at the next launch, then tells the page it succeeded.
     */
    private void clearCookieCallBack(){
        clearCookie();
        containerWv.loadUrl("javascript:dmsappApi.AppClearCookieSuccess()");
    }

    @Override
    public void onBackPressed() {

        if (containerWv.canGoBack()) {
            containerWv.goBack();
        } else {
            quitDialog.show();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case SCAN_RESULT_CODE: {
                if (resultCode == RESULT_OK) {
                    String result = intent.getStringExtra("result");
                    Log.i("scan result: ", result);
                    // 扫码内容作为 JS 字符串字面量传入，避免拼接注入
                    containerWv.loadUrl("javascript:dmsappApi.AppGetQRCodeSuccess(" + JSONObject.quote(result) + ")");
                }
            }
            break;


            case SELECT_A_PICTURE: ///选择图片

                if(resultCode==RESULT_OK && intent != null){
                    MediaStoreUtils ms=new MediaStoreUtils();
                    String mAlbumPicturePath= ms.getPath(mContext,intent.getData());
                    // The size argument is imgCropSize when it is above 2, else
                    // defaultImgCropSize. For example, ImgCropSize 4 uses 4, while a missing value
                    // (0) or 2 uses 8.
                    uploadTempImagepath= FileUtil.saveFile(mAlbumPicturePath, MediaStoreUtils.IMGPATH,"imagef.jpg",imgCropSize>2?imgCropSize:defaultImgCropSize);
                    onUploadImageRunnable();
                }
                break;

            case SET_ALBUM_PICTURE: /////自定义裁剪相册

                if (resultCode == RESULT_OK) {
                    uploadTempImagepath= FileUtil.saveFile(MediaStoreUtils.IMGPATH+"tempimagef.jpg",MediaStoreUtils.IMGPATH,"imagef.jpg",imgCropSize>2?imgCropSize:defaultImgCropSize);
                    onUploadImageRunnable();
                }
                break;

            case SELECET_A_PICTURE_AFTER_KIKAT:  ///选择相册图片
                if(resultCode == RESULT_OK && intent != null) {
                    MediaStoreUtils ms_after_kikat=new MediaStoreUtils();
                    String mAlbumPicturePath_after_kikat= ms_after_kikat.getPath(mContext, intent.getData());
                    // When cropping was requested, the picked file goes to the crop intent, and
                    // the upload waits for SET_ALBUM_PICTURE_AFTER_KIKAT.
                    if(imgCrop){
                        Intent in_after_kikat =ms_after_kikat.cropImageUriAfterKikat(Uri.fromFile(new File(mAlbumPicturePath_after_kikat)));
                        startActivityForResult(in_after_kikat, SET_ALBUM_PICTURE_AFTER_KIKAT);
                    } else{
                        uploadTempImagepath = FileUtil.saveFile(mAlbumPicturePath_after_kikat, MediaStoreUtils.IMGPATH,"imagef.jpg",imgCropSize>2?imgCropSize:defaultImgCropSize);
                        onUploadImageRunnable();
                    }
                }
                break;


            case SET_ALBUM_PICTURE_AFTER_KIKAT:  ////裁剪后的图片
                if (resultCode == RESULT_OK) {
                    uploadTempImagepath= FileUtil.saveFile(MediaStoreUtils.IMGPATH+"tempimagef.jpg",MediaStoreUtils.IMGPATH,"imagef.jpg",imgCropSize>2?imgCropSize:defaultImgCropSize);
                    onUploadImageRunnable();
                }
                break;

            case TAKE_A_PICTURE: ///拍照入口
                if (resultCode == RESULT_OK ) {
                    // A camera app that returns a thumbnail in the "data" extra gets that bitmap
                    // saved as tempimagef.jpg. A null intent means the full photo is read from
                    // IMGPATH/tempimageftakephoto.jpg. A non-null intent without "data" does
                    // nothing.
                    if(intent !=null){
                        if(intent.hasExtra("data")){
                            Bitmap thumbnail = intent.getParcelableExtra("data");
                            String oldpath=FileUtil.saveFile(mContext,"tempimagef.jpg",thumbnail);
                            if(imgCrop){
                                MediaStoreUtils ms=new MediaStoreUtils();
                                Intent in_take_a_photo =ms. cropImageUriAfterKikat(Uri.fromFile(new File(oldpath)));
                                startActivityForResult(in_take_a_photo, SET_ALBUM_TAKEPHOTO);
                            } else{
                                uploadTempImagepath= FileUtil.saveFile(oldpath,MediaStoreUtils.IMGPATH,"imagef.jpg",imgCropSize>2?imgCropSize:defaultImgCropSize);
                                onUploadImageRunnable();
                            }
                        }
                    } else {
                        if(imgCrop){
                            MediaStoreUtils ms=new MediaStoreUtils();
                            // The crop input is the full photo, and SET_ALBUM_TAKEPHOTO later
                            // reads the crop output as tempimagef.jpg.
                            Intent in_take_a_photo = ms.cropImageUriAfterKikat(Uri.fromFile(new File(MediaStoreUtils.IMGPATH, "tempimageftakephoto.jpg")));
                            startActivityForResult(in_take_a_photo, SET_ALBUM_TAKEPHOTO);
                        }else{
                            uploadTempImagepath= FileUtil.saveFile(MediaStoreUtils.IMGPATH+"tempimageftakephoto.jpg",MediaStoreUtils.IMGPATH,"imagef.jpg",imgCropSize>2?imgCropSize:defaultImgCropSize);
                            onUploadImageRunnable();
                        }
                    }
                }

                break;

            case SET_ALBUM_TAKEPHOTO: ///////裁剪拍照后的图片
                if (resultCode == RESULT_OK) {
                    uploadTempImagepath= FileUtil.saveFile(MediaStoreUtils.IMGPATH+"tempimagef.jpg",MediaStoreUtils.IMGPATH,"imagef.jpg",imgCropSize>2?imgCropSize:defaultImgCropSize);
                    onUploadImageRunnable();
                }
                break;


            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Delivers the chosen Uri, or null on cancel, to the callback that matches the
                    // SDK level. The WebView expects exactly one value per chooser request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        mUploadCallbackAboveL.onReceiveValue(new Uri[]{intent.getData()});

                    } else {
                        mUploadMessage.onReceiveValue(intent.getData());
                    }

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mUploadCallbackAboveL.onReceiveValue(null);
                    } else {

                        mUploadMessage.onReceiveValue(null);
                    }
                }

                // Both are cleared, so a later chooser request starts with a fresh callback.
                mUploadCallbackAboveL = null;
                mUploadMessage = null;
                break;


            default:
                break;
        }
    }


    private void onUploadImageRunnable() {
        // The progress dialog is stored in pDialog, which the handler dismisses when the upload
        // thread reports.
        pDialog = ProgressDialog.show(mContext, null, "正在设置，请稍候...");
        new Thread(uploadImageRunnable).start();
    }

    /**
     * Posts the file at uploadTempImagepath as the multipart field "image", with the WebView
     * cookie for domminname, on a worker thread. It sends the handler what 0 with the response
     * body on HTTP 200, 1001 for any other status, and 1002 with the exception text.
     */
    private Runnable uploadImageRunnable = new Runnable() {
        @Override
        public void run() {
            Message message = handler.obtainMessage();

            // textParams stays empty but is still passed to NetUtil.writeStringParams.
            Map<String, String> textParams = new HashMap<>();
            Map<String, File> fileparams = new HashMap<>();

            HttpURLConnection conn = null;
            try {
                URL url = new URL(domminname + "app/WeUpload/UploadFile");
                File file = new File(uploadTempImagepath);
                fileparams.put("image", file);

                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setRequestProperty("Charset", "UTF-8");

                ///设置header
                CookieSyncManager.createInstance(mContext);
                CookieManager cookieManager = CookieManager.getInstance();
                String re = cookieManager.getCookie(domminname);

                // Copied from the WebView cookie store, so the upload is made in the logged-in
                // session.
                conn.setRequestProperty("cookie", re);///设置一下cookie

                conn.setRequestProperty("ser-Agent", "Fiddler");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=--my_boundary--");


                OutputStream os = conn.getOutputStream();//写入参数
                DataOutputStream ds = new DataOutputStream(os);

                NetUtil.writeStringParams(textParams, ds);
                NetUtil.writeFileParams(fileparams, ds);
                NetUtil.paramsEnd(ds);
                // The request body is completed here, before getResponseCode reads the reply.
                os.close();///关闭上传的流

                int code = conn.getResponseCode();

                if (code == 200) {///获取响应
                    InputStream is = conn.getInputStream();
                    String resultStr = NetUtil.readString(is);
                    is.close();
                    message.what = 0;
                    message.obj = resultStr;
                    handler.sendMessage(message);
                } else {
                    message.what = 1001;
                    message.obj = "请求URL失败！";
                    handler.sendMessage(message);
                }

            } catch (Exception e) {
                message.what = 1002;
                message.obj = e.toString();
                handler.sendMessage(message);
            } finally {
                // Runs on every path, including failures.
                if (conn != null) conn.disconnect();
            }
        }
    };


    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy, so the destroyed view no longer
        // sits in the layout.
        if (containerWv != null) {
            ViewGroup parent = (ViewGroup) containerWv.getParent();
            if (parent != null) {
                parent.removeView(containerWv);
            }
            containerWv.removeAllViews();
            containerWv.destroy();
        }
        super.onDestroy();
    }

    /**
     * Created as an activity field, so it is bound to the main looper; worker threads report
     * through it so dialog and WebView calls happen on the main thread. what 0 carries an upload
     * response, and every other code carries text to show.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // pDialog holds the most recent progress dialog, whether from an upload or a download,
            // and that is the one dismissed.
            pDialog.dismiss();
            if (msg.what == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    // optString turns both a boolean true and the string "true" into "true". On
                    // success, imageUrl goes to AppGetImgSuccess; otherwise the reason goes to the
                    // page.
                    if (jsonObject.optString("success").equals("true")) {
                        String imageUrl = jsonObject.optString("imageUrl");
                        containerWv.loadUrl("javascript:dmsappApi.AppGetImgSuccess('" + imageUrl + "')");
                    } else {
                        SendH5Message(jsonObject.optString("reason"));
                    }
                } catch (Exception e) {
                    SendH5Message(e.toString());
                }

            } else {
                SendH5Message(msg.obj.toString());
            }
        }
    };


    private void SendH5Message(String msg) {
        // Shown as a short toast, then JSON-quoted so the text stays a valid JavaScript string for
        // AppAlertMsg.
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        containerWv.loadUrl("javascript:dmsappApi.AppAlertMsg(" + JSONObject.quote(msg) + ")");
    }

    //退出程序
    private void doExit() {

        // Cookies are only flagged here; since the process ends next, the wipe happens in the
        // following onCreate.
        clearCookie();

        System.exit(0);
    }

    private Dialog quitDialogM() {
        // The inflated view is kept in a field so bindQuitDialogEvent can find its buttons.
        mQuitDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_quit, null);
        return quickDialog(mQuitDialogView, quitDialog);
    }

    private Dialog selImgDialogM() {
        mSelImgDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_img, null);
        return quickDialog(mSelImgDialogView, selImgDialog);
    }

    /**
     * Builds a bottom-aligned, full-width dialog that closes on an outside touch. An existing dg
     * is returned unchanged only while it is showing.
     */
    private Dialog quickDialog(View v, Dialog dg) {
        if (dg == null || !dg.isShowing()) {
            Dialog dialog = new Dialog(this, R.style.myDialog);
            dialog.setContentView(v);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.width = getWindowManager().getDefaultDisplay().getWidth();
            windowParams.y = 0;
            window.setAttributes(windowParams);
            return dialog;
        }
        return dg;
    }

    /**
     * Confirm does not exit by itself; it notifies the page through AppQuitSuccess, and cancel
     * only hides the dialog.
     */
    private void bindQuitDialogEvent() {
        TextView btnConfirm = mQuitDialogView
                .findViewById(R.id.btn_quit);
        TextView btnCancel = mQuitDialogView
                .findViewById(R.id.btn_quit_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitDialog.dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerWv.loadUrl("javascript:dmsappApi.AppQuitSuccess()");
            }
        });
    }

    /**
     * On KitKat and later, picking always starts the plain picker, and onActivityResult decides on
     * cropping. Older versions start the crop intent directly when imgCrop is set.
     */
    private void bindSelectImgDialogEvent() {
        TextView btnPickPhoto = mSelImgDialogView
                .findViewById(R.id.btn_pick_photo);

        TextView btnTakePhoto = mSelImgDialogView
                .findViewById(R.id.btn_take_photo);
        TextView btnCancel = mSelImgDialogView
                .findViewById(R.id.btn_photo_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selImgDialog.dismiss();
            }
        });
        btnPickPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selImgDialog.dismiss();

                MediaStoreUtils ms=new MediaStoreUtils();
                if(mIsKitKat){
                    Intent intent = ms.selectImageUriAfterKikat();
                    startActivityForResult(intent, SELECET_A_PICTURE_AFTER_KIKAT);
                }else{

                    if(imgCrop) {
                        Intent  in =ms.cropImageUri();
                        startActivityForResult(in, SET_ALBUM_PICTURE);
                    } else {

                        Intent intent = ms.selectImageUri();
                        startActivityForResult(intent, SELECT_A_PICTURE);
                    }
                }
            }
        });

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                selImgDialog.dismiss();

                MediaStoreUtils ms=new MediaStoreUtils();
                // Cropping for the photo is decided later, in the TAKE_A_PICTURE result.
                Intent intent = ms.cameraImage();
                startActivityForResult(intent, TAKE_A_PICTURE);


            }
        });
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * that network's isAvailable.
     */
    private boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    private void clearCookie(){
        // Only persists the flag; cookies are removed in the next onCreate.
        setIsClear(true);
    }
}
