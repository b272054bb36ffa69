/*
 * Shows a web page whose address comes from the "thirdurl" extra of the launching intent. The page
 * loads in a WebView under a toolbar whose up arrow closes the screen. onCreate sets up the
 * toolbar, reads the address and loads it. The back key walks the WebView's history before
 * finishing, and onDestroy detaches and destroys the WebView.
 */
package com.dy.webapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ThirdpAcitvity extends AppCompatActivity {

    private WebView thirdp_wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thirdp_acitvity);

        //设置标题栏
        Toolbar toolbar = findViewById(R.id.activity_thirdp_toolbar);
        // This must run before the getSupportActionBar calls below, which configure the bar it
        // installs.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("第三方窗口");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //获取加载地址
        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras, so starting this activity
        // without any extras fails here with a NullPointerException.
        String thirdUrl = intent.getExtras().getString("thirdurl");

        //加载URL内容
        thirdp_wv = findViewById(R.id.thirdp_wv_container);
        thirdp_wv.getSettings().setDefaultTextEncodingName("UTF-8");
        // Both callbacks only defer to the default behaviour, but setting a client keeps link
        // navigation inside this WebView instead of handing it to another app.
        thirdp_wv.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        thirdp_wv.loadUrl(thirdUrl);
    }

    @Override
    public void onBackPressed() {
        if(thirdp_wv.canGoBack()){
            thirdp_wv.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers teardown before onCreate assigned the view; the view is removed
        // from its parent before destroy.
        if(thirdp_wv != null){
            ViewGroup parent = (ViewGroup)thirdp_wv.getParent();
            if(parent != null){
                parent.removeView(thirdp_wv);
            }
            thirdp_wv.removeAllViews();
            thirdp_wv.destroy();
        }
        super.onDestroy();
    }
}
