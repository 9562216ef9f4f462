/*
 * Gives JavaScript in a WebView two callable methods: one opens a share panel, and the other
 * returns a fixed name. The share fills every field with constant text and links. It writes a
 * bundled drawable as a PNG into the app cache directory and passes that file's path. The Context
 * given at construction is used throughout.
 */
package cn.melveno.cbd88;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.JavascriptInterface;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidJSInterface {
    private Context mContext;
    public AndroidJSInterface(Context c) {
        mContext = c;
    }
    @JavascriptInterface
    public void showResult(int index) {
        // The index is ignored, so any value opens the same share panel.
        showShare();
    }
    //分享
    private void showShare() {
        ShareSDK.initSDK(mContext);
        OnekeyShare oks=new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle("第30届深圳国际名家具展览会");
        oks.setTitleUrl("http://share.example/dzyqh_look.php?id=33&&token=&openid=&info=1");
        oks.setText("第30届深圳国际名家具展览会 真诚期待您的参与！--示例家居");
        // The share image is a local file: write the drawable out as one.
        File sharePic = new File(mContext.getCacheDir(), "share_other.png");
        try {
            FileOutputStream out = new FileOutputStream(sharePic);
            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.share_other).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            // On failure the stack trace is printed and sharing still goes ahead with the same
            // image path.
            e.printStackTrace();
        }
        oks.setImagePath(sharePic.getPath());
        oks.setImageUrl("http://share.example/upload/admin/images/1436754200.jpg");
        oks.setUrl("http://share.example/dzyqh_look.php?id=33&&token=&openid=&info=1");
        oks.show(mContext);
    }
    @JavascriptInterface
    public String getInterface() {
        return "android_js_interface";
    }
}
