package kr.co.vp.vcoupon.ui;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.vp.vcoupon.push.telvanix.PushMsgUtils;

/**
 * 앱 WebView 의 WebViewClient. http(s) 는 WebView 안에서 열고, 그 밖의 스킴(market:, tel:, intent:,
 * event ...)은 PushMsgUtils 가 스킴별로 처리합니다.
 */
public class VCouponWebViewClient extends WebViewClient {

	private final Context ctx;

	public VCouponWebViewClient(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http")) {
			return false;
		}
		return new PushMsgUtils(ctx).shouldOverrideUrlLoading(url);
	}
}
