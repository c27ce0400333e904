/*
 * String helpers for masking characters, padding values to a fixed byte length, and deriving a
 * 16-character seed key from a millisecond timestamp, which is then Base64-encoded.
 */
package kr.co.vp.vcoupon.encrypt;

import java.io.IOException;

import kr.co.vp.vcoupon.utils.Base64Util;

/**
 * 문자열 마스킹, 자릿수 채우기, 시드키 생성 등의 유틸 클래스.
 *
 */
public class mUtil {

	public static String HideString(String sAddress) {

		String sHideAddr = "";

		if (sAddress == null) {
			return "";
		}

		if (sAddress.length() < 1) {
			return "";
		}

		char[] rcvData = new char[sAddress.length()];

		for (int i = 0; i < sAddress.length(); i++) {
			rcvData[i] = sAddress.charAt(i);
		}

		// Masks indexes 8 to 11 only: "ABCDEFGHIJKLMN" becomes "ABCDEFGH****MN", and strings of 8
		// characters or fewer come back unchanged.
		for (int i = 8; i < 12 && i < rcvData.length; i++) {
			rcvData[i] = '*';
		}

		sHideAddr = new String(rcvData);

		return sHideAddr;

	}

	public static String HideString(String sAddress, int iStart, int iEnd) {

		String sHideAddr = "";

		if (sAddress == null) {
			return "";
		}

		if (sAddress.length() < 1) {
			return "";
		}

		char[] rcvData = new char[sAddress.length()];

		for (int i = 0; i < sAddress.length(); i++) {
			rcvData[i] = sAddress.charAt(i);
		}

		// Masks the half-open range iStart to iEnd, clipped at the end of the string; a negative
		// iStart throws.
		for (int i = iStart; i < iEnd && i < rcvData.length; i++) {
			rcvData[i] = '*';
		}

		sHideAddr = new String(rcvData);

		return sHideAddr;

	}

	public static String MakeData(String sData, int iPLen) {
		int nLen;
		String sPData = sData;
		try {
			nLen = sData.getBytes().length + 1;
			// Appends spaces until the default-charset byte length reaches iPLen, so "ab" with 5
			// gives "ab" plus three spaces. Values already that long are returned as they are, and
			// a null sData comes back as null.
			while(nLen<=iPLen){
				sPData = sPData + " ";
				nLen++;
			}
		} catch (Exception e) {
			return sData;
		}

		return sPData;
	}

	public static String MakeDataN(int sData, int iPLen){
		String sPData = String.valueOf(sData);
		int nLen;
		try {
			nLen = sPData.getBytes().length + 1;
			// Left-pads with zeros the same way, so 42 with width 5 gives "00042".
			while(nLen<=iPLen){
				sPData = "0"+sPData;
				nLen++;
			}
		} catch (Exception e) {
		}

		return sPData;
	}

	public static String MakeDataN(String sData, int iPLen) {
		int nLen;
		String sPData = sData;
		try {
			nLen = sData.getBytes().length + 1;
			while(nLen<=iPLen){
				sPData = "0"+sPData;
				nLen++;
			}
		} catch (Exception e) {
			return sData;
		}

		return sPData;
	}
	public static String makeSeedKey(){
		String mkey = String.valueOf(System.currentTimeMillis());
		mkey =  mkey +  mkey;
		// The digit string is doubled so that index 21 exists; for 1234567890123 the slice is
		// "6789012312345678", 16 characters.
		mkey = mkey.substring(5, 21);
		String retkey = "";
		try {
			retkey = new String(Base64Util.encode(mkey.getBytes()));
		} catch (IOException e) {
			System.out.println("make seedkey Error");
			retkey = null;
		}
		return retkey;
	}

	public static String makeSeedKey(long ctm){
		String mkey = String.valueOf(ctm);
		mkey =  mkey +  mkey;
		mkey = mkey.substring(5, 21);
		String retkey = "";
		try {
			retkey = new String(Base64Util.encode(mkey.getBytes()));
		} catch (IOException e) {
			System.out.println("make seedkey Error");
			retkey = null;
		}
		return retkey;
	}


	/**
	 * The input must have at least 11 characters, or substring throws. Unlike the long overloads,
	 * an encoding failure yields an empty string rather than null.
	 */
	public static String makeSeedKey(String ctm){
		String mkey =  ctm + ctm;
		mkey = mkey.substring(5, 21);
		String retkey = "";
		try {
			retkey = new String(Base64Util.encode(mkey.getBytes()));
		} catch (IOException e) {
			System.out.println("make seedkey Error");
			retkey = "";
		}
		return retkey.trim();
	}

}
