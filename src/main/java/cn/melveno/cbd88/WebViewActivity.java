/*
 * Hosts the site in a pull-to-refresh WebView with a floating menu of home, share and back
 * buttons, and turns page links into ShareSDK share sheets. Links using the share scheme are
 * parsed into the share_* fields and shared at once. The share button instead derives those fields
 * from the current page URL. A background MyThread ticks the shared timing counter once a second
 * and posts to handler, which hides or dims the menu after idle periods; onClick resets the
 * counter, so any tap restarts the idle timer.
 */
package cn.melveno.cbd88;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.melveno.cbd88.widget.PullToRefreshWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class WebViewActivity extends Activity implements View.OnClickListener{
	
	public final static String Server_ImageUrl = "http://webapp.furnish.example/imgresource/shareimg/";
	private ImageView menu_btn,share_btn,home_btn,back_btn;
	private WebView mWebView;
	private ProgressBar progressBar;
	private PullToRefreshWebView mPullRefreshWebView;
	private MyThread myThread;
	private String share_title,share_url,share_txt,share_img;
	/**
	 * Seconds since the last button tap, written by MyThread and by onClick under the activity's
	 * lock and read by handler on the main thread; volatile lets handler see the latest value
	 * without locking.
	 */
	private volatile int timing;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
		// The WebView is owned by the pull-to-refresh widget, so all loading and settings go
		// through the inner view it returns.
		mWebView = mPullRefreshWebView.getRefreshableView();
		
		progressBar = (ProgressBar) findViewById(R.id.pic_ProgressBar);	
		menu_btn = (ImageView) findViewById(R.id.menu_btn);
		menu_btn.setOnClickListener(this);
		home_btn = (ImageView) findViewById(R.id.home_btn);
		home_btn.setOnClickListener(this);
		share_btn = (ImageView) findViewById(R.id.share_btn);	
		share_btn.setOnClickListener(this);
		back_btn = (ImageView) findViewById(R.id.back_btn);	
		back_btn.setOnClickListener(this);
		
		//隐藏按钮
		home_btn.setVisibility(View.INVISIBLE);
		// The menu starts collapsed; only menu_btn is visible until showImg toggles the other
		// three.
		share_btn.setVisibility(View.INVISIBLE);
		back_btn.setVisibility(View.INVISIBLE);
		
		// Enables JavaScript, registers the bridge and starts loading the start page before the
		// clients below are attached.
		webViewSetting();
		
		//websetting相关设置
		WebSettings webSettings = mWebView.getSettings();
		// Lays the page out at its declared viewport width, and overview mode zooms out so that
		// width fits the screen.
		webSettings.setUseWideViewPort(true);// 使用页面的viewport宽度
		webSettings.setLoadWithOverviewMode(true);
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);		
				progressBar.setProgress(newProgress);
				// The bar is hidden on full progress and again in onPageFinished, and it is shown
				// again by onPageStarted for the next load.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		
		/**
         * 点击加载内容继续在webview中显示。
         * 否则浏览器将打开窗口
         */
		mWebView.setWebViewClient(new WebViewClient(){
			// Ending the refresh here stops the pull-to-refresh spinner once a reload triggered by
			// pulling completes.
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				// 关闭刷新控件
				mPullRefreshWebView.onRefreshComplete();
				super.onPageFinished(view, url);
			}

			// Every link is handled inside the app: share-scheme links open the share sheet, and
			// any other URL is loaded into this same view, so no external browser is launched.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//判断是否为分享链接
				Log.i("www", "----------------------"+url);
				if(url.indexOf("cbdapp://toshare")!=-1){
					String result = "";
					try {// 解决中文乱码问题
						// Decoding first turns percent-escaped braces, commas, colons and Chinese
						// text back into characters, so the slicing below works on plain text.
						result = URLDecoder.decode(url, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					//截取{}的内容
					String words=result.substring(result.indexOf("{")+1, result.indexOf("}"));
					// The text between the first brace pair is read as comma-separated key:value
					// pairs, for example share_title:A,share_url:B,share_img:C,share_txt:D gives
					// four map entries.
					Map<String,String> myMap=new HashMap<String,String>();
					String[] ar=words.split(",");//以逗号分割字符串
					for(int i=0;i<ar.length;i++){
					String s=ar[i];
						String[] key_value=s.split(":",2);//以第一个冒号分割字符串，值里可以有冒号
						if(key_value.length>1) myMap.put(key_value[0], key_value[1]);//分别将“键”与“值”储存在Map集合当中
				    }
					share_title=myMap.get("share_title");//获取键为"share_title"的值
					// The second and third pieces are taken by position, and dropping 10
					// characters removes the key and colon from each (share_url: and share_img:
					// are both 10 characters), leaving B and C in the example above.
					share_url=ar[1].substring(10, ar[1].length());
					share_img=ar[2].substring(10, ar[2].length());
					share_txt=myMap.get("share_txt");
					Log.e("share_title", share_title);
					Log.e("share_url", share_url);
					Log.e("share_img", share_img);
					Log.e("share_txt", share_txt);
					// Runs with the fields just parsed from the link, not the per-page values that
					// showShareView builds.
					showShare();
					// 拦截成功，不在本webview打开
					return true;
				}
				//跳转网站地址
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		
		myThread = new MyThread();  
		myThread.start();
		// onCreate restarts the idle count at 1 after starting the thread, so the first tick may
		// already have run against the field's default value of 0.
		timing = 1;
	}

	@Override
	protected void onDestroy() {
		// Interrupting makes the thread's sleep throw, and its catch block returns, ending the
		// loop.
		myThread.interrupt();
		super.onDestroy();
	}
	

	
	/**
	 * Created on the main thread, so messages sent from MyThread are handled on the UI thread,
	 * where touching the views is allowed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				// After a tap timing is 1, so at 7 (about six ticks later) the menu collapses; at
				// 9 menu_btn is dimmed. When both divide, as at 63, only the collapse runs because
				// the 7 check comes first.
				if(timing%7 == 0){
					home_btn.setVisibility(View.INVISIBLE);
					share_btn.setVisibility(View.INVISIBLE);
					back_btn.setVisibility(View.INVISIBLE);
				}else if(timing%9 == 0){
					menu_btn.setAlpha(150);
				}
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onClick(View v) {
		menu_btn.setAlpha(255);
		// Locks the same monitor MyThread uses, so a reset cannot be lost between the thread's
		// range check and its increment.
		synchronized (this) { timing = 1; }
		switch (v.getId()) {
		case R.id.home_btn:
			mWebView.loadUrl("http://webapp.furnish.example/");
			break;
		case R.id.share_btn:
			showShareView();
			break;
		case R.id.menu_btn:
			showImg();
			break;
		case R.id.back_btn:
			mWebView.goBack();
			break;
		default:
			break;
		}		
	}
	
	 public void showImg()     
	    {   
	    	// share_btn serves as the marker for the whole group, because the three buttons are
	    	// always shown and hidden together.
	    	if(share_btn.isShown()==false)
	    	{
	    		share_btn.setVisibility(View.VISIBLE);
	    		back_btn.setVisibility(View.VISIBLE);
	    		home_btn.setVisibility(View.VISIBLE);
	    	}else if(share_btn.isShown()==true){
	    		share_btn.setVisibility(View.INVISIBLE);
	    		back_btn.setVisibility(View.INVISIBLE);
	    		home_btn.setVisibility(View.INVISIBLE);
	    	}
	    } 
	
	//快速分享，由各模块写分享内容
	private void showShare() {
		// The same share-sheet setup as showShare_Other, fed by the fields parsed in
		// shouldOverrideUrlLoading.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// 标题
		oks.setTitle(share_title);
		// 分享文本
		oks.setText(share_txt);
		// 网络图片的url地址
		oks.setImageUrl(share_img);
		
		// 分享链接
		oks.setUrl(share_url);
		
		oks.show(this);
	}	
	
	 private void showShareView() {
		// Defaults are set first and are kept for any page that no branch below matches, so the
		// current URL is shared with the generic title, text and image.
		this.share_url=mWebView.getUrl();
		this.share_title="LUMA家居分享";
		this.share_txt="www.furnish.example";
		this.share_img=Server_ImageUrl+"cbd_0_share.png";
		// A null URL or the home page ends here with a toast and no share sheet.
		if (this.share_url == null || this.share_url.equals("http://webapp.furnish.example/") || this.share_url.equals("http://webapp.furnish.example/index.php")){
			Toast.makeText(this, "不可以分享主页哦", Toast.LENGTH_SHORT).show();
		}else if(this.share_url.indexOf("http://webapp.furnish.example/dzyqh1.php")!=-1 || this.share_url.indexOf("http://webapp.furnish.example/jingsai_neiye.php")!=-1 || this.share_url.indexOf("http://webapp.furnish.example/wxj/myweb/index.php/KjbIndex/Index/firstpage/setting/share.html")!=-1){
			Toast.makeText(this, "请用页面上的分享按钮", Toast.LENGTH_SHORT).show();
		}else {
			//新闻标题参数的位置
			int sxytitleIntIndex=this.share_url.indexOf("sxytitle=");
			//index分享内容
			if(this.share_url.indexOf("http://webapp.furnish.example/yqh.php")!=-1){
				// The branches are checked in order and the first substring match wins, so a URL
				// holding several patterns gets the earliest one's content.
				this.share_title="LUMA邀请函";
				this.share_txt="定制属于您的邀请函";
				this.share_img=Server_ImageUrl+"cbd_2_yqh.png";
			}else if(this.share_url.indexOf("http://webapp.furnish.example/wtg.php")!=-1){
				this.share_title="LUMA微团购";
				this.share_txt="参与团购还可得神秘大礼包";
				this.share_img=Server_ImageUrl+"cbd_2_wtg.png";
			}else if(this.share_url.indexOf("http://webapp.furnish.example/yyk.php")!=-1 || this.share_url.indexOf("http://webapp.furnish.example/weika/")!=-1){
				this.share_title="LUMA家居音乐贺卡";
				this.share_txt="DIY贺卡";
				this.share_img=Server_ImageUrl+"cbd_2_yyk.png";
			}else if(this.share_url.indexOf("http://webapp.furnish.example/wsd.php")!=-1){
				this.share_title="LUMA家居微商店";
				this.share_txt="唯一钻石级服务平台";
				this.share_img=Server_ImageUrl+"cbd_2_wsd.png";
			}else if(this.share_url.indexOf("http://www.furnishmall.example/bbs/jingpai")!=-1 || this.share_url.indexOf("http://webapp.furnish.example/jpdt.php")!=-1){
				this.share_title="LUMA竞拍活动";
				this.share_txt="每月18日 20:00-21:00 竞拍大门开启，全场0元起拍，家居多少钱，你决定！";
				this.share_img=Server_ImageUrl+"cbd_2_jpdt.png";
			}else if(this.share_url.indexOf("http://webapp.furnish.example/sxy.php")!=-1){
				this.share_title="LUMA家居商学院";
				this.share_txt="中国家居行业的西点军校";
				this.share_img=Server_ImageUrl+"cbd_2_sxy.png";
			}else if(sxytitleIntIndex!=-1){
				Log.i("www", "----------------------包含sxytitle=");
				
				// Takes everything after the 9-character parameter name to the end of the URL,
				// decodes it and uses it as the share text, keeping the default image.
				String sxytitle=this.share_url.substring(sxytitleIntIndex+9);
				String result = "";
				try {// 解决中文乱码问题
					result = URLDecoder.decode(sxytitle, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				this.share_title="LUMA新闻";
				this.share_txt=result;
			}else if(this.share_url.indexOf("http://webapp.furnish.example/kjb_dear.php")!=-1){
				this.share_title="千万礼品 0 元拿";
				this.share_txt="LUMA家居砍价帮，家居0元送回家！全民齐参与，敢砍就敢送！";
				this.share_img=Server_ImageUrl+"cbd_2_kjb.png";
			}else if(this.share_url.indexOf("http://webapp.furnish.example/syds.php")!=-1 || this.share_url.indexOf("http://webapp.furnish.example/wxj_message.php")!=-1){
				this.share_title="LUMA家居家装效果摄影大赛";
				this.share_txt="家装摄影大赛开赛，分享家装效果，赢取两万";
				this.share_img=Server_ImageUrl+"cbd_2_syds.png";
			}
			//index分享内容结束
			
			//游戏
			else if(this.share_url.indexOf("http://webapp.furnish.example/youxi/games/djz/")!=-1){
				this.share_title="打击者";
				this.share_txt="想玩更多的游戏尽在LUMA家居，webapp.furnish.example";
				this.share_img=Server_ImageUrl+"cbd_2_games_djz.png";

			}else if(this.share_url.indexOf("http://webapp.furnish.example/youxi/games/znm/")!=-1){
				this.share_title="转你妹";
				this.share_txt="想玩更多的游戏尽在LUMA家居，webapp.furnish.example";
				this.share_img=Server_ImageUrl+"cbd_2_games_znm.png";

			}else if(this.share_url.indexOf("http://webapp.furnish.example/youxi/games/sqsdscj/")!=-1){
				this.share_title="数钱到手抽筋";
				this.share_txt="想玩更多的游戏尽在LUMA家居，webapp.furnish.example";
				this.share_img=Server_ImageUrl+"cbd_2_games_sqsdscj.png";

			}else if(this.share_url.indexOf("http://webapp.furnish.example/youxi/games/qbllk/")!=-1){
				this.share_title="奇葩连连看";
				this.share_txt="想玩更多的游戏尽在LUMA家居，webapp.furnish.example";
				this.share_img=Server_ImageUrl+"cbd_2_games_qbllk.png";

			}else if(this.share_url.indexOf("http://webapp.furnish.example/youxi/games/qqppp/")!=-1){
				this.share_title="气球砰砰砰";
				this.share_txt="想玩更多的游戏尽在LUMA家居，webapp.furnish.example";
				this.share_img=Server_ImageUrl+"cbd_2_games_qqppp.png";

			}else if(this.share_url.indexOf("http://webapp.furnish.example/youxi/games/kaixinlian/")!=-1){
				this.share_title="开心消消乐";
				this.share_txt="想玩更多的游戏尽在LUMA家居，webapp.furnish.example";
				this.share_img=Server_ImageUrl+"cbd_2_games_kaixinlian.png";

			}else if(this.share_url.indexOf("http://webapp.furnish.example/youxi/games/mishi/")!=-1){
				this.share_title="密室逃亡";
				this.share_txt="想玩更多的游戏尽在LUMA家居，webapp.furnish.example";
				this.share_img=Server_ImageUrl+"cbd_2_games_mishi.png";

			}else if(this.share_url.indexOf("http://webapp.furnish.example/youxi/games/duimutou/")!=-1){
				this.share_title="堆木头";
				this.share_txt="想玩更多的游戏尽在LUMA家居，webapp.furnish.example";
				this.share_img=Server_ImageUrl+"cbd_2_games_duimutou.png";
			}				
			
			//middle分享内容
			else if(this.share_url.indexOf("http://www.furnishmall.example/plus")!=-1 ){
				this.share_title="LUMA家居商城";
				this.share_txt="永不落幕的钻石级商城";
				this.share_img=Server_ImageUrl+"cbd_1_shangcheng.png";
			}
			else if(this.share_url.indexOf("http://www.furnish.example/phone/#news_list_panel")!=-1){
				this.share_title="LUMA新闻";
				this.share_txt="www.furnish.example";
				this.share_img=Server_ImageUrl+"cbd_1_xinwen.png";
			}else if(this.share_url.indexOf("http://www.furnish.example/phone/")!=-1 ){
				this.share_title="LUMA家居官网";
				this.share_txt="www.furnish.example";
				this.share_img=Server_ImageUrl+"cbd_1_guanwang.png";
			}
			//分享内容结束
			//输出
			Log.i("www", "----------------------image:"+share_img);
			// Reached for every URL not rejected above, whether or not a specific branch matched.
			showShare_Other();
		}
	}
	
	/**
	 * Reads the share_* fields just filled in by showShareView, so it has to run after them.
	 */
	private void showShare_Other() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// 标题
		oks.setTitle(this.share_title);
		// 分享文本
		oks.setText(this.share_txt);
		// 网络图片的url地址
		oks.setImageUrl(this.share_img);
		
		// 分享链接
		oks.setUrl(this.share_url);
		
		oks.show(this);
	}
	
    // 设置WebView属性，能够执行Javascript脚本
	@JavascriptInterface
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    private void webViewSetting() {
        // JavaScript must be on for the page scripts and the bridge registered below to run.
        mWebView.getSettings().setJavaScriptEnabled(true);  //启用js
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");//设置字符编码
        mWebView.loadUrl("http://webapp.furnish.example");
        AndroidJSInterface ajsi = new AndroidJSInterface(this);
        // The bridge object is exposed to page scripts under the name that getInterface() returns.
        mWebView.addJavascriptInterface(ajsi, ajsi.getInterface());
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean backRe;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back walks the WebView history first, and only when there is none does the default
			// handling (finishing the activity) run.
			if(mWebView.canGoBack()){
				mWebView.goBack();
				backRe=true;
			}else{
				backRe=super.onKeyDown(keyCode, event);
			}
		}
		else {
			backRe=super.onKeyDown(keyCode, event);
		}
				
		return backRe;
	}
	
	
	/**
	 * Counts up forever; it stops only when interrupted, which happens in onDestroy.
	 */
	class MyThread extends Thread{
		
		@Override  
		public void run(){  
			while(true){
				synchronized (WebViewActivity.this) {
					// Caps the counter at a day of seconds: a value above 86400 goes back to 1 and
					// is then incremented to 2, so the modulo checks keep working.
					if(timing > 86400){
						timing = 1;
					}
					timing++;
				}
				Log.i("www", "----------------------:"+timing);
				try {  
					// The message is sent after the sleep, so handler sees each new value about a
					// second after the increment.
					sleep(1000);
		           // 每秒发送一次信息  
		            Message msg = new Message();  
		         // 传递标识告诉Handler发送的是那一个线程的消息  
		            msg.what = 0;
					handler.sendMessage(msg);  
				} catch (InterruptedException e) {
					// Interruption during the sleep is the only way out of the loop.
					return;// 页面销毁，停止计时
				}          
			}  
		}
	}
	
}
