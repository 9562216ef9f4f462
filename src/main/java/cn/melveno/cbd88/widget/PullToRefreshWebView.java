/*
 * Routes every touch through trackPull, which records where a gesture starts and decides once per
 * gesture whether it is a pull from the WebView's top; onInterceptTouchEvent then takes the rest
 * of that gesture away from the WebView. onTouchEvent grows the header with the finger and, on
 * release past the header's height, starts a reload. The refreshing flag blocks new pulls and
 * keeps the header shown until onRefreshComplete() is called.
 */
package cn.melveno.cbd88.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melveno.cbd88.R;

/**
 * A WebView that reloads when it is pulled down from its top: the header above it follows the pull,
 * says release once it is pulled past its own height, and shows refreshing until onRefreshComplete().
 */
public class PullToRefreshWebView extends LinearLayout {

	private final View header;
	private final TextView headerText;
	private final ProgressBar headerProgress;
	private final ImageView headerImage;
	/**
	 * Taken from the inflated layout's height; it is both the pull distance that arms a reload and
	 * the height the header holds while refreshing.
	 */
	private final int headerHeight;
	private final int touchSlop;
	private final WebView webView;
	private float startY;
	private boolean pulling, refreshing;

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Inflated without attaching, so the XML layout params are kept, and then added first,
		// which places the header above the WebView.
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerHeight = header.getLayoutParams().height;
		header.setVisibility(GONE);
		addView(header);
		webView = new WebView(context);
		// Zero height with weight 1 lets the WebView fill whatever the header leaves, so a taller
		// header pushes the page down.
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public WebView getRefreshableView() {
		return webView;
	}

	/** Hides the header once the reloaded page has finished. */
	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return trackPull(ev);
	}

	/** Notes where a touch starts and whether it has become a pull down from the WebView's top. */
	private boolean trackPull(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
			pulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling) {
			// Set at most once per gesture and only while not refreshing, with the page scrolled
			// to its top and the finger moved down more than the touch slop; it then holds until
			// release, cancel or the next down.
			pulling = !refreshing && webView.getScrollY() == 0 && ev.getY() - startY > touchSlop;
		}
		// A true result here takes the remaining events of the gesture from the WebView and sends
		// them to onTouchEvent.
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Also called here so that events arriving directly, including the down, keep startY and
		// pulling current.
		trackPull(ev);
		// Down at 50 and move to 80 gives 30; a finger above its start gives a negative distance,
		// which the header clamps to 0.
		int distance = (int) (ev.getY() - startY);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (pulling) {
				showHeader(Math.max(distance, 0), distance >= headerHeight
						? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release at or past the header height reloads; a shorter pull hides the header
			// unless a refresh is still running.
			if (pulling && distance >= headerHeight) {
				refreshing = true;
				showHeader(headerHeight, R.string.pull_to_refresh_refreshing_label);
				webView.reload();
			} else if (!refreshing) {
				header.setVisibility(GONE);
			}
			pulling = false;
			break;
		}
		// Claims every event so the rest of the gesture keeps arriving here.
		return true;
	}

	private void showHeader(int height, int label) {
		header.getLayoutParams().height = height;
		header.setVisibility(VISIBLE);
		header.requestLayout();
		headerText.setText(label);
		// The arrow shows while pulling and the spinner while refreshing, and the arrow turns 180
		// degrees once the release label is chosen.
		headerImage.setVisibility(refreshing ? GONE : VISIBLE);
		headerImage.setRotation(label == R.string.pull_to_refresh_release_label ? 180 : 0);
		headerProgress.setVisibility(refreshing ? VISIBLE : GONE);
	}
}
