/*
 * Replaces the WebView's default script alert and confirm boxes with native dialogs built on the
 * given context. Each handler stores the pending JsResult, shows a non-cancelable dialog titled
 * with the notice string, and returns true so the WebView waits for that result instead of showing
 * its own box. The page's script stays blocked until a button calls confirm or cancel on the
 * stored result.
 */
package kr.co.vp.vcoupon.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kr.co.vp.vcoupon.R;

public class VCouponWebChromeClient extends WebChromeClient {

	/**
	 * Must be an Activity context to show dialogs; both activities pass themselves.
	 */
	private Context ctx;	
	private JsResult jsResult;
	private AlertDialog dialog;


	public VCouponWebChromeClient(Context ctx) {
		this.ctx = ctx;
	}


	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

		jsResult = result;

		dialog = new AlertDialog.Builder(ctx)
		.setTitle(R.string.notice)
		.setMessage(message)
		.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				jsResult.confirm();
			}
		})
		.setCancelable(false)
		.create();
		dialog.show();

		// Returning true hands the dialog to this client; the page's alert call returns only after
		// confirm is called from the button.
		return true;
	}


	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		jsResult = result;

		// Non-cancelable, so the back key cannot dismiss it; the result is always settled by
		// confirm or cancel.
		dialog = new AlertDialog.Builder(ctx)
		.setTitle(R.string.notice)
		.setMessage(message)
		.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				jsResult.confirm();
			}
		})
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				jsResult.cancel();
			}
		})
		.setCancelable(false)
		.create();
		dialog.show();

		return true;
	}


}
