package kr.co.vp.vcoupon.encrypt;

/**
 * 시드 CBC 처리용 클래스.
 */
public class SeedCBC {

	private static  int BLOCK_SIZE = 16;

	/**
	 * data와 iv를 XOR 한 블록을 리턴합니다. 둘 중 하나라도 블록 크기보다 짧으면 null.
	 */
	public static byte[] Wrapper(byte[] data, byte[] iv) {

		byte[] rv = new byte[BLOCK_SIZE];

		if (data.length < BLOCK_SIZE || iv.length < BLOCK_SIZE) {
			return (null);
		}

		for (int index = 0; index < BLOCK_SIZE; index++) {
			rv[index] = (byte) (data[index] ^ iv[index]);
		}

		return (rv);

	}


}
