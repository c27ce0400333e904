/*
 * Defines the key names and category codes used across the push code, plus a plain holder for one
 * parsed push message whose package-private fields are read directly by other classes in the
 * package, such as TelvaNixReceiver. Three constructors fill different subsets of fields; anything
 * a constructor skips keeps its default of null, 0, false, or an empty message.
 */
package kr.co.vp.vcoupon.push.telvanix;

public class PushMsgInfo {
	
	//푸시메세지의 키 값
	public static final String KEY_NAME_PUSH_MSG_RECEIVETIME = "AndroidMsgReceiveTime"; //수신시간
	/**
	 * Together with the receive-time key above, written by TelvaNixReceiver.handlePushBundle onto
	 * every incoming bundle, with the read flag starting as false.
	 */
	public static final String KEY_NAME_PUSH_MSG_ISREAD = "AndroidMsgisRead"; //읽음 상태(읽음, 안읽음)
	public static final String KEY_NAME_PUSH_MSG_ALERT = "alert"; //alert
	public static final String KEY_NAME_PUSH_MSG_CARDCODE = "card_code"; //카드코드
	public static final String KEY_NAME_PUSH_MSG_PHONELINK = "phone_link"; //전화 연결 링크
	public static final String KEY_NAME_PUSH_MSG_URLLINK = "url_link"; //http 링크 주소 
	public static final String KEY_NAME_PUSH_MSG_EVENTCODE = "event_code"; //이벤트 코드
	public static final String KEY_NAME_PUSH_MSG_ADMSG = "etc1"; //푸시 메세지
	public static final String KEY_NAME_PUSH_MSG_URLLINK_PARAM = "etc2"; //URLLINK파라미터

    /**
     * PUSH_MSG_CATEGORY_AD (103) serves in TelvaNixReceiver as the notification id, so each new
     * notice or ad replaces the previous notification.
     */
    public static final int PUSH_MSG_CATEGORY_NOTICE = 102;
    public static final int PUSH_MSG_CATEGORY_AD = 103;

    
    /**
     * Values of the push_msg_category extra that mark notices (20) and ads (21); they also index
     * the 32-slot reject array in TelvaNixApis, so they must stay below 32.
     */
    public static  final int PUSH_MSG_TYPE_VP_NOTICE = 20;
    public static  final int PUSH_MSG_TYPE_VP_AD = 21;
  
    /**
     * Computed with String.hashCode, which is fixed for a given string, so the value is the same
     * on every run; TelvaNixReceiver logs it.
     */
    public static final int PUSH_MSG_CATEGORY_SH900 = "kr.co.vp.shinhan900".hashCode();

    
	//---------------------------------------------JSONObject Parsing 키 값
		   long receiveTime; //메세지 받은 시간.
		   String phoneLink; // 전화 연결 링크
		   String adMsg; // 광고메세지
		   String alert; //알림 메세지
		   String message = ""; //알림 메세지
		   String urlLink;//링크 주소			
		   String pushMsgId; //푸시 메세지 아이디
		   int category; //메세지 카테고리
		   int priority; //중요도
		   boolean isSilent = false; // 무음일때의 처리.	   
		   String serviceId; //서비스 아이디
		   String title; //타이틀
		   int type; //메세지 타입
		   int displayMode; //표시 모드
		   byte[] payload; //페이로드
		   String payloadType; //페이로드 타입
		   boolean isRead = false; //푸시 메세지 읽음, 안읽음 여부
		   String urlLinkParam; //URLLINK 파라미터
		   
	//---------------------------------------------JSONObject Parsing 키 값		   
	public PushMsgInfo(long receiveTime, int priority, String serviceId, int category, String title, int type, int displayMode, byte[] payload, String pushMsgId, boolean isRead, String adMsg) {
		this.receiveTime = receiveTime;
		this.category = category;
		this.priority = priority;
		this.serviceId = serviceId;
		this.title = title;
		this.type = type;
		this.displayMode = displayMode;
		this.payload = payload;
		this.pushMsgId = pushMsgId;
		this.isRead = isRead;
		this.adMsg = adMsg;
	}
	
	/**
	 * Argument order differs from the first constructor: pushMsgId and isRead follow displayMode,
	 * and payload comes later; every field is set except message and isSilent, which keep "" and
	 * false.
	 */
	public PushMsgInfo(long receiveTime, int priority, String serviceId, int category, String title, int type, int displayMode,  String pushMsgId, boolean isRead, String alert, String phoneLink, 
						String urlLink, byte[] payload, String payloadType, String adMsg , String urlLinkParam) {
		this.receiveTime = receiveTime;
		this.category	 =  category;
		this.priority    =  priority;
		this.serviceId	 =  serviceId;
		this.title		 =  title;
		this.type		 =  type;
		this.displayMode =  displayMode;
		this.pushMsgId	 =  pushMsgId;
		this.isRead		 =  isRead;
		this.alert		 =  alert;
		this.phoneLink	 =  phoneLink;
		this.urlLink	 =  urlLink;
		this.payload	 =  payload;
		this.payloadType =  payloadType; 
		this.adMsg		 =  adMsg;	
		this.urlLinkParam =	urlLinkParam;
	}
	
	/**
	 * Same order as the full form minus payload and payloadType, which stay null.
	 */
	public PushMsgInfo(long receiveTime, int priority, String serviceId, int category, String title, int type, int displayMode,  String pushMsgId, boolean isRead, String alert, String phoneLink, 
			String urlLink, String adMsg , String urlLinkParam) {
	this.receiveTime = receiveTime;
	this.category	 =  category;
	this.priority    =  priority;
	this.serviceId	 =  serviceId;
	this.title		 =  title;
	this.type		 =  type;
	this.displayMode =  displayMode;
	this.pushMsgId	 =  pushMsgId;
	this.isRead		 =  isRead;
	this.alert		 =  alert;
	this.phoneLink	 =  phoneLink;
	this.urlLink	 =  urlLink;
	this.adMsg		 =  adMsg;	
	this.urlLinkParam =	urlLinkParam;
    }	
	
	
}
