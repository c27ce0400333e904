package kr.co.vp.vcoupon.ui.barcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.co.vp.vcoupon.R;

@RunWith(RobolectricTestRunner.class)
public class BarcodeInfoActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();
	private HttpServer server;
	private String imageUrl;

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/item.png", ex -> {
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.start();
		imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/item.png";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private ActivityController<BarcodeInfoActivity> open(String title, String image) {
		Intent i = new Intent(app, BarcodeInfoActivity.class).putExtra("title", title).putExtra("image", image)
				.putExtra("text", "Coffee").putExtra("data", "880123456789");
		return Robolectric.buildActivity(BarcodeInfoActivity.class, i).setup();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void useModeShowsItemAndBarcodeWithFullBrightness() throws Exception {
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
		ActivityController<BarcodeInfoActivity> c = open("사용하기", imageUrl);
		BarcodeInfoActivity a = c.get();
		assertEquals(255, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0f);
		ImageView item = a.findViewById(R.id.itemImageView);
		await(() -> item.getDrawable() != null);
		assertEquals("Coffee", ((TextView) a.findViewById(R.id.itemTextView)).getText().toString());
		assertEquals("880123456789", ((TextView) a.findViewById(R.id.barcodeText)).getText().toString());
		assertNotNull(((ImageView) a.findViewById(R.id.barcodeView)).getDrawable());

		a.findViewById(R.id.barcodeConfirmButton).performClick();
		View confirm = a.findViewById(R.id.barcode_confirm_layout);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		assertEquals("880123456789", ((TextView) a.findViewById(R.id.barcodeTextConfirm)).getText().toString());
		BitmapDrawable big = (BitmapDrawable) ((ImageView) a.findViewById(R.id.barcodeViewConfirm)).getDrawable();
		assertTrue(big.getBitmap().getHeight() > big.getBitmap().getWidth());
		a.findViewById(R.id.closeButton).performClick();
		assertEquals(View.GONE, confirm.getVisibility());

		c.pause();
		assertEquals(100, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void giftModeSharesCaptureWithKakaoTalk() throws Exception {
		ResolveInfo kakao = new ResolveInfo();
		kakao.activityInfo = new ActivityInfo();
		kakao.activityInfo.packageName = "com.kakao.talk";
		kakao.activityInfo.name = "com.kakao.talk.Share";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), kakao);
		BarcodeInfoActivity a = open("선물하기", imageUrl).get();
		await(() -> ((ImageView) a.findViewById(R.id.itemImageView)).getDrawable() != null);
		assertEquals(View.GONE, a.findViewById(R.id.barcodeConfirmButton).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtConnectSMSMsg).getVisibility());

		a.findViewById(R.id.okButton).performClick();
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("com.kakao.talk", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
	}

	@Test
	public void missingExtrasEndInAlert() throws Exception {
		BarcodeInfoActivity a = open("사용하기", null).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.barcode_info_loading_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutTitleShowsBarcodeAndOkCloses() throws Exception {
		ActivityController<BarcodeInfoActivity> c = open(null, imageUrl);
		BarcodeInfoActivity a = c.get();
		await(() -> ((ImageView) a.findViewById(R.id.itemImageView)).getDrawable() != null);
		a.findViewById(R.id.okButton).performClick();
		assertTrue(a.isFinishing());
		c.pause();
	}
}
