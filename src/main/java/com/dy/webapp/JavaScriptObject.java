/*
 * Lets page JavaScript show Android toasts: the annotated method displays the text it is passed as
 * a long toast, using the stored context.
 */
package com.dy.webapp;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/*
*js调用java
* */
public class JavaScriptObject {

    private Context mContext;

    public JavaScriptObject(Context mContext) {
        this.mContext = mContext;
    }

    @JavascriptInterface
    public void funFromAndroid(String words){
        Toast.makeText(mContext, words, Toast.LENGTH_LONG).show();
    }
}
