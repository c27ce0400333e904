/*
 * Shows a coupon's item image, text and CODE_128 barcode from data passed in the launching intent.
 * onCreate waits for the background layout to be measured, fetches the item image on a worker
 * thread and hands control back to the main thread through the handler, which fills the views and
 * wires every button to one shared click listener. The confirm button opens an overlay with a
 * larger barcode rotated 90 degrees. For one title, the OK button captures the layout to a PNG in
 * the cache directory, registers it with MediaStore and opens a share chooser; the temporary file
 * is deleted when the chooser returns.
 */
package kr.co.vp.vcoupon.ui.barcode;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.vp.vcoupon.AppInfo;
import kr.co.vp.vcoupon.R;
import kr.co.vp.vcoupon.VCouponActivity;
import kr.co.vp.vcoupon.utils.Logger;
import kr.co.vp.vcoupon.utils.Util;
import kr.co.vp.vcoupon.view.VerticalTextView;

public class BarcodeInfoActivity extends VCouponActivity {
	private Context mContext;
	/**
	 * Values for Message.what, sent from onCreate's posted runnable or worker thread and
	 * dispatched in the handler.
	 */
	private final int BARCODE_INFO_LOAD_SUCCESS = 1;
	private final int BARCODE_INFO_LOAD_FAIL = 2;
	private RelativeLayout barcodeConfirmLayout;
	private String barcodeImageURLData = "";
	private Bitmap barcodeImage = null;
	private String barcodeTextData = "";
	private String barcodeDataData = "";
	private String barcodeActivityTitle = "";
	/**
	 * Taken from barcode_background's measured width in onCreate's posted runnable; stays 0 until
	 * then, and all in-page image sizes derive from it.
	 */
	private int barcodeWidth = 0;
	private int barcodeHeight = 0;
	/**
	 * Filled in the success branch of the handler and read only by the confirm button, which is
	 * wired in that same branch.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	private String fileDir = "/vcoupon/";
	private String fileName = "screenshot.png";
	/**
	 * Set by ImageCaptureAsyncTask, passed to sendMMS and deleted in onActivityResult.
	 */
	private File imageFile = null;
	
	private final int REQUEST_CODE_CHOOSE_ACTIVITY = 0;

	/**
	 * A Handler built without a Looper binds to the creating thread; this field initializer runs
	 * on the main thread, so messages sent from the worker thread are handled on the UI thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			// Closes the dialog opened in onCreate on both success and failure.
			dismissProgress();
			switch (msg.what) {
			case BARCODE_INFO_LOAD_SUCCESS: {

				barcodeConfirmLayout = (RelativeLayout) findViewById(R.id.barcode_confirm_layout);

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;

				// title
				TextView title = (TextView) findViewById(R.id.title);
				ImageView barcodeText = (ImageView) findViewById(R.id.barcode_text);
				ImageView barcodeConfirmButton = (ImageView) findViewById(R.id.barcodeConfirmButton);
				TextView txtConnectSMSMsg = (TextView) findViewById(R.id.txtConnectSMSMsg);
				// A null title leaves the three views with their layout visibility.
				if (barcodeActivityTitle != null) {
					title.setText(barcodeActivityTitle);
					// For this title the barcode text image and confirm button are hidden and the
					// SMS message shown; any other title does the reverse.
					if(barcodeActivityTitle.equals("선물하기"))
					{
						barcodeText.setVisibility(View.GONE);
						barcodeConfirmButton.setVisibility(View.GONE);
						txtConnectSMSMsg.setVisibility(View.VISIBLE);
					}
					else
					{
						barcodeText.setVisibility(View.VISIBLE);
						barcodeConfirmButton.setVisibility(View.VISIBLE);
						txtConnectSMSMsg.setVisibility(View.GONE);
					}
				}

				// image
				ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView);
				// The item image is a square half the layout width, e.g. a 720 px layout gives
				// 360x360.
				itemImageView.setImageBitmap(Util.makeBitmap(barcodeImage,
						(int) (barcodeWidth * 0.5), (int) (barcodeWidth * 0.5)));

				// item text
				TextView itemTextView = (TextView) findViewById(R.id.itemTextView);
				itemTextView.setText(barcodeTextData);

				// barcode image view
				Bitmap barcodeBitmap = barcodeImageCreate(barcodeDataData,
						BarcodeFormat.CODE_128, barcodeWidth,
						(int) (barcodeWidth * 0.1));

				// Full layout width and a tenth of it in height, e.g. 720x72; barcodeImageCreate
				// returns null on WriterException, which leaves the view empty.
				ImageView barcodeView = (ImageView) findViewById(R.id.barcodeView);
				barcodeView.setImageBitmap(barcodeBitmap);

				// barcode text
				TextView barcodeTextView = (TextView) findViewById(R.id.barcodeText);
				barcodeTextView.setText(barcodeDataData);

				// confirm button
				barcodeConfirmButton.setOnClickListener(clickListener);

				// close button
				ImageView btnClose = (ImageView) findViewById(R.id.btnClose);
				// Listeners are attached only after a successful load, so no button reacts while
				// loading or after a failure.
				btnClose.setOnClickListener(clickListener);
				
				ImageView okButton = (ImageView) findViewById(R.id.okButton);
				okButton.setOnClickListener(clickListener);
				
				ImageView closeButton = (ImageView) findViewById(R.id.closeButton);
				closeButton.setOnClickListener(clickListener);

			}
				break;
			case BARCODE_INFO_LOAD_FAIL: {

				// Its confirm button finishes the activity.
				popupAlertDialog(BarcodeInfoActivity.this,
						getString(R.string.notice),
						getString(R.string.barcode_info_loading_fail),
						getString(R.string.button_confirm), null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								finish();
							}
						}, null);
			}
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {

			// 닫기 버튼
			case R.id.btnClose: {
				finish();
			}
				break;
			// 확인 버튼
			case R.id.barcodeConfirmButton: {

				// Sized from screen height because the bitmap is rotated 90 degrees before
				// display, so its width becomes the vertical extent: a 1280 px screen gives
				// 896x256, shown as 256x896.
				int confirmBarcodeWidth = (int) (screenHeight * 0.7);
				int confirmBarcodeHeight = (int) (screenHeight * 0.2);

				Bitmap bitmap = barcodeImageCreate(barcodeDataData,
						BarcodeFormat.CODE_128, confirmBarcodeWidth,
						confirmBarcodeHeight);

				ImageView barcodeViewConfirm = (ImageView) findViewById(R.id.barcodeViewConfirm);
				Bitmap bitmap2 = rotateImage(bitmap);
				barcodeViewConfirm.setImageBitmap(bitmap2);

				VerticalTextView barcodeTextConfirm = (VerticalTextView) findViewById(R.id.barcodeTextConfirm);
				barcodeTextConfirm.setText(barcodeDataData);
				
				// The overlay stays until closeButton hides it.
				barcodeConfirmLayout.setVisibility(View.VISIBLE);
			}

				break;
			case R.id.okButton: {
				// Only this title captures and shares the layout; for any other title OK just
				// closes the screen.
				if("선물하기".equals(barcodeActivityTitle))
				{
					ImageCaptureAsyncTask asyncTask = new ImageCaptureAsyncTask();
					asyncTask.execute();
				}
				else
				{
					finish();
				}
			}

				break;
			case R.id.closeButton: {
				
				barcodeConfirmLayout.setVisibility(View.GONE);
			}

				break;
			}

		}
	};

	/**
	 * 파일을 삭제한다.
	 * 
	 * @param delFile
	 *            삭제할 파일
	 * @return java.io.File data
	 */
	private File delTmpImgFile(File delFile) {

		// Deletes the file if it exists and returns a new File for the same path; a null argument
		// returns null.
		File existFile = null, tempFile = null;
		String existFileName = "";

		if (delFile != null) {
			existFileName = delFile.getPath();
			try {
				existFile = delFile;
				if (existFile.exists()) {
					Logger.i("BarcodeInfoActivity", " existFile path : "
							+ existFile.getPath());
					existFile.delete();
				}
				tempFile = new File(existFileName);
			} catch (NullPointerException npe) {
				
			}
		}
		return tempFile;
	}
	
	/**
	 * Returns true only when the image, text and data extras are all non-empty according to
	 * Util.isEmpty; the title logged here was read earlier in onCreate.
	 */
	private boolean getBarcodeData() {
		boolean checkData = false;

		Intent mIntent = getIntent();

		if (mIntent != null) {
			barcodeImageURLData = mIntent.getStringExtra("image");
			barcodeTextData = mIntent.getStringExtra("text");
			barcodeDataData = mIntent.getStringExtra("data");

			Logger.i("BarcodeInfoActivity", "getBarcodeData() barcodeImageURLData : " + barcodeImageURLData);
			Logger.i("BarcodeInfoActivity", "getBarcodeData() barcodeTextData : " + barcodeTextData);
			Logger.i("BarcodeInfoActivity", "getBarcodeData() barcodeDataData : " + barcodeDataData);
			Logger.i("BarcodeInfoActivity", "getBarcodeData() barcodeActivityTitle : " + barcodeActivityTitle);
			
			if (!Util.isEmpty(barcodeImageURLData)
					&& !Util.isEmpty(barcodeTextData)
					&& !Util.isEmpty(barcodeDataData)) {
				checkData = true;
			}

		}

		return checkData;
	}

	/**
	 * 파일을 미디어 저장소에 등록하고 Uri 얻기.
	 * 
	 * @param mediaFile
	 *            미디어 파일
	 * @return android.net.Uri data
	 */
	private Uri getUriFromFile(File mediaFile) {

		Uri fileUri = null;

		try {
			
		
		// insertImage copies the file into the media store and returns the new entry's content URI
		// string; a FileNotFoundException leaves the result null.
		fileUri = Uri.parse(MediaStore.Images.Media.insertImage(
				getContentResolver(), mediaFile.getAbsolutePath(),
				mediaFile.getName(), mediaFile.getName()));

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return fileUri;
	}
	
	/**
	 * 바코드 이미지 생성
	 */
	private Bitmap barcodeImageCreate(String code, BarcodeFormat type,
			int width, int height) {
		MultiFormatWriter writer = new MultiFormatWriter();
		Bitmap bitmap = null;
		try {
			BitMatrix matrix = writer.encode(code, type, width, height);
			bitmap = makeBarcodeBitmap(matrix);
		} catch (WriterException e) {

			e.printStackTrace();
		}

		return bitmap;
	}

	private Bitmap makeBarcodeBitmap(BitMatrix matrix) {

		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// Row-major ARGB buffer: pixel (x, y) sits at y * width + x, e.g. (1, 2) in a 4-wide
		// matrix is index 9.
		int[] pixels = new int[width * height];

		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// opaque black for set bits, transparent otherwise
				pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		// Stride equals width because rows are packed with no padding.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private Bitmap rotateImage(Bitmap src) {

		int w = src.getWidth();
		int h = src.getHeight();

		Matrix m = new Matrix();
		// Rotates clockwise by 90 degrees, so the returned bitmap has width and height swapped;
		// true enables filtering.
		m.postRotate(90);
		
		return Bitmap.createBitmap(src, 0, 0, w, h, m, true);
	}

	/**
	 * At most one dialog is referenced at a time: showProgress dismisses any previous one first,
	 * and both helpers swallow exceptions.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * 진행중 표시
	 * 
	 * @param msg
	 *            메시지
	 */
	private void showProgress(final String msg) {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * 진행 취소
	 */
	void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Runs for the share chooser whatever the result code, so the cached PNG is removed after
		// sharing or cancelling.
		if(requestCode == REQUEST_CODE_CHOOSE_ACTIVITY) {
			delTmpImgFile(imageFile);
		}
    }
	
	/**
	 * onPreExecute grabs the layout bitmap on the main thread, doInBackground writes it as PNG,
	 * and onPostExecute, again on the main thread, closes the dialog and starts the share chooser.
	 */
	private class ImageCaptureAsyncTask extends AsyncTask<Void, Void, Void> {
		Uri imageUri = null;
		Bitmap captureView = null;

		@Override
		protected Void doInBackground(Void... params) {
			
			FileOutputStream fos = null;
			try {
				// Any earlier capture at the same cache path is removed before writing the new
				// one.
				File pictureFile = new File(getCacheDir(), fileName);
				if(pictureFile.exists())
				{	
					pictureFile.delete();
				}
				imageFile = new File(getCacheDir(), fileName);
				fos = new FileOutputStream(imageFile);
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				captureView.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				Logger.i("BarcodeInfoActivity", "onClick() exception e : " + e.toString());
			} catch (IOException e) {
				Logger.i("BarcodeInfoActivity", "onClick() exception e : " + e.toString());
			}catch (NullPointerException e) {
				Logger.i("BarcodeInfoActivity", "onClick() exception e : " + e.toString());
				imageFile.delete();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissProgress();
			sendMMS(imageFile);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			
			showProgress("잠시만 기다려주세요.");

			// Views are read on the main thread; the drawing cache gives a bitmap of the layout as
			// it is currently drawn.
			LinearLayout captureLayout = (LinearLayout)findViewById(R.id.barcode_background);
			captureLayout.setDrawingCacheEnabled(true);
			captureView = captureLayout.getDrawingCache();
		}
		
		private void sendMMS(File tmpFile) {
			// Queries every activity accepting an image/png ACTION_SEND and builds an explicit
			// intent for each package that contains an mmsPkgNames entry while checkEnableMMS() is
			// true, or matches one messenger package.
			List<Intent> targetShareIntents = new ArrayList<Intent>();
			String packageName = "";
			
			Intent sendMMSIntent = new Intent(Intent.ACTION_SEND);

			if (tmpFile.exists()) {
				imageUri = getUriFromFile(tmpFile);

				sendMMSIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
				sendMMSIntent.setType("image/png");

				List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(sendMMSIntent, 0);

				if (!resInfo.isEmpty()) {
					for (ResolveInfo info : resInfo) {
						packageName = info.activityInfo.packageName;

						Intent mmsIntent = new Intent(Intent.ACTION_SEND);

						Logger.i("BarcodeInfoActivity", "sendMMS packageName : " + packageName);
						for (String mmsPackageName : mmsPkgNames) {

							if (packageName.contains(mmsPackageName) && checkEnableMMS()) {

								if (tmpFile.exists()) {
									imageUri = getUriFromFile(tmpFile);
									mmsIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
									mmsIntent.setType("image/png");
								}

								mmsIntent.setPackage(packageName);
								targetShareIntents.add(mmsIntent);
							}
						}
						// Checked independently of the loop above, so this package is added even
						// when checkEnableMMS() is false.
						if (packageName.contains("com.kakao.talk")) {
							if (tmpFile.exists()) {
								imageUri = getUriFromFile(tmpFile);
								mmsIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
								mmsIntent.setType("image/png");
							}
							mmsIntent.setPackage(packageName);
							targetShareIntents.add(mmsIntent);
						}

					}

					// The first target becomes the chooser's main intent and the rest go in
					// EXTRA_INITIAL_INTENTS, so the chooser lists only the matched apps; with no
					// match, no chooser opens.
					if (!targetShareIntents.isEmpty()) {
						Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "연결할 앱을 선택해 주세요");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
						startActivityForResult(chooserIntent,REQUEST_CODE_CHOOSE_ACTIVITY);
					}
				}
			}
			else
			{
				// Shown when the capture file is missing, e.g. after a failed write.
				Toast.makeText(BarcodeInfoActivity.this, "이미지 처리중 오류가 발생하였습니다." , Toast.LENGTH_LONG).show();
			}
		} // END> sendMMS()

	} // end of class ImageCaptureAsyncTask

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.barcode_info_main);
		
		Intent intent = getIntent();
		// Read before loading because it controls the handler's layout choice and brightness
		// handling in onResume and onPause.
		barcodeActivityTitle = intent.getStringExtra("title");

		checkBrightnessMode();

		// FLAG_SECURE keeps the window out of system screenshots and non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		// 로딩시작
		showProgress("잠시만 기다려주세요.");

		final LinearLayout barcodeBackground = (LinearLayout) findViewById(R.id.barcode_background);
		// Posting to the view queues the work behind its layout, so getWidth returns the measured
		// size rather than 0.
		barcodeBackground.post(new Runnable() {
			@Override
			public void run() {
				// 데이터 처리
				if (getBarcodeData()) {
					barcodeWidth = barcodeBackground.getWidth();
					barcodeHeight = barcodeBackground.getHeight();

					// The network fetch runs off the main thread; SUCCESS is sent even if
					// Util.getBitmapFromURL returns null.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 바코드 이미지 데이터 처리
							barcodeImage = Util
									.getBitmapFromURL(barcodeImageURLData);

							handler.sendMessage(Message.obtain(handler,
									BARCODE_INFO_LOAD_SUCCESS));
						}
					}).start();

				} else {
					handler.sendMessage(Message.obtain(handler,
							BARCODE_INFO_LOAD_FAIL));
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		// Brightness is raised in onResume and restored here only for this title, so the two calls
		// stay paired.
		if ("사용하기".equals(barcodeActivityTitle)) {
			setPreviousBrightness();
		}

		AppInfo.activityPaused();
	}

	@Override
	public void onResume() {
		super.onResume();

		if ("사용하기".equals(barcodeActivityTitle)) {
			setMaximumBrightness();
		}

		AppInfo.activityResumed();
	}
}
