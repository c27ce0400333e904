/*
 * Holds the constants shared across the app: start and intro addresses, intent extra keys, the
 * JavaScript bridge name and message strings, barcode JSON keys and labels, the custom URL scheme
 * and push keys. The two URL fields are not final, so other code may reassign them at runtime.
 */
package kr.co.vp.vcoupon;

/**
 *
 * 여러 곳에서 사용하는 메세지나 도메인, 시작주소 등의 String값들을 모아놓은 Class 입니다.
 */
public class VCouponInfo {

    // 시작 주소
    public static String START_ARRANGE_URL = "https://www.payapp.example/vcpn/login?";
    public static String INTRO_URL = "https://www-test.payapp.example/apps/vcpn/index.html";

    // 전달할 URL Key 값
    public static final String PAGE_INFO_KEY = "move_url";
    /**
     * Extra key that SchemeRunActivity uses to hand the decoded scheme data to PaymentActivity.
     */
    public static final String PAGE_STRING_INFO_KEY = "move_url_string";

    // 전달할 URL Key 값
    public static final String PG_URL_KEY = "pg_url";

    // Javascript 인터페이스 명
    public static final String JAVASCRIPT_INTERFACE_NAME = "vcoupon";
    // Javascript 메시지 처리
    public static final String JAVASCRIPT_MSG_BARCODE_INFO = "barcodeInfo";
    public static final String JAVASCRIPT_MSG_APP_EXIT = "exit";
    public static final String JAVASCRIPT_MSG_APP_RESTART = "restart";
    public static final String JAVASCRIPT_MSG_MOVE_INDEX = "app:index";
    public static final String JAVASCRIPT_MSG_PG_CLOSE = "app:close";
    public static final String JAVASCRIPT_MSG_MOVE_MYPAGE = "app:mypage";
    public static final String JAVASCRIPT_MSG_PAYMENT_FINISH = "app:finish";
    public static final String JAVASCRIPT_MSG_MSG_SEND_SMS = "giftInfo";
    public static final String JAVASCRIPT_MSG_MSG_MARKET_UPDATE = "market_update";

    // 바코드 json 데이터 키
    public static final String BARCODE_DATA_KEY = "data";
    public static final String BARCODE_TEXT_KEY = "text";
    public static final String BARCODE_IMAGE_KEY = "image";
    public static final String BARCODE_TITLE_KEY = "title";

    /**
     * Korean button labels, meaning "use" and "gift".
     */
    public static final String BARCODE_TITLE_USE = "사용하기";
    public static final String BARCODE_TITLE_GIFT = "선물하기";

    // URL Scheme
    public static final String scheme = "vcoupon://";
    public static final String PUSH_MSG = "push_msg";

    public static final String PUSH_NOTI_CLICK = "sh900.push.notification.clicked";

}
