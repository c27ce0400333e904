package kr.co.vp.vcoupon.utils;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.vp.vcoupon.encrypt.SeedCBC;
import kr.co.vp.vcoupon.encrypt.mUtil;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void joinParameterEncodesValues() {
		assertEquals("uuid=a%26b&versionCode=3&push_msg=", Util.getJoinParameter(RuntimeEnvironment.getApplication(), "a&b", 3, null));
	}

	@Test
	public void pairMapSplitsAtFirstKeyDelimiterAndDropsKeylessPieces() {
		HashMap<String, String> m = Util.pairMapByStrictKey("image=http://h/i.png?s=1&text=&junk&=v&Data=9", "&", "=");
		assertEquals("http://h/i.png?s=1", m.get("image"));
		assertEquals("", m.get("text"));
		assertEquals("9", m.get("Data"));
		assertNull(m.get("data"));
		assertEquals(3, m.size());
	}

	@Test
	public void phoneNumberIsNeverNull() {
		assertEquals("", Util.getPhoneNumber(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void encryptTEDataIsPaddedTeaThatDecrypts() {
		String enc = Util.encryptTEData("imei=1&hpnum=2");
		assertEquals(32, enc.length());
		assertEquals(48, Util.encryptTEData("12345678abcdefgh").length());
		assertEquals(enc, Util.encryptTEData("imei=1&hpnum=2"));
		int[] k = new int[4];
		ByteBuffer.wrap("vcoupon_tea_key!".getBytes(StandardCharsets.US_ASCII)).asIntBuffer().get(k);
		ByteBuffer out = ByteBuffer.allocate(enc.length() / 2);
		for (int off = 0; off < enc.length(); off += 16) {
			int v0 = Integer.parseUnsignedInt(enc.substring(off, off + 8), 16), v1 = Integer.parseUnsignedInt(enc.substring(off + 8, off + 16), 16);
			for (int r = 0, sum = 0xC6EF3720; r < 32; r++, sum -= 0x9E3779B9) {
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			}
			out.putInt(v0).putInt(v1);
		}
		assertEquals("imei=1&hpnum=2\2\2", new String(out.array(), StandardCharsets.UTF_8));
	}

	@Test
	public void maskShortTextAndXorOneBlockOfLongerData() {
		assertEquals("01012345***", mUtil.HideString("01012345678"));
		assertEquals("010****", mUtil.HideString("0101234", 3, 12));
		byte[] data = new byte[20], iv = new byte[20];
		data[15] = 6;
		iv[15] = 3;
		byte[] block = SeedCBC.Wrapper(data, iv);
		assertEquals(16, block.length);
		assertEquals(5, block[15]);
	}
}
