package kr.co.vp.vcoupon;

/**
 * permission 권한인 C2D_MESSAGE 를 위해 추가한 class입니다
 *
 */
public final class Manifest {
	public final static class permission {
		public static final String C2D_MESSAGE = "kr.co.vp.vcoupon.permission.C2D_MESSAGE";
	}
}
