/*
 * Stand-in for ShareSDK's one-key share panel (the real SDK posts to social networks' servers and is not
 * served here). It keeps what the caller sets and show(Context) hands it to Android's own share chooser:
 * the title as EXTRA_SUBJECT, the text and the link in EXTRA_TEXT, and every other field that was set
 * under its own extra, so that what would be shared can be seen.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {

    public static final String EXTRA_TITLE_URL = "cn.sharesdk.onekeyshare.TITLE_URL";
    public static final String EXTRA_IMAGE_URL = "cn.sharesdk.onekeyshare.IMAGE_URL";
    public static final String EXTRA_IMAGE_PATH = "cn.sharesdk.onekeyshare.IMAGE_PATH";

    private String title, titleUrl, text, imagePath, imageUrl, url;

    /** The chooser needs no authorisation, so there is no single sign-on to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + "\n" + url);
        send.putExtra(EXTRA_TITLE_URL, titleUrl);
        send.putExtra(EXTRA_IMAGE_URL, imageUrl);
        send.putExtra(EXTRA_IMAGE_PATH, imagePath);
        context.startActivity(Intent.createChooser(send, title));
    }
}
