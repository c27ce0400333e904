/*
 * Preference keys and the local broadcast action shared by RegistrationIntentService and
 * IntroActivity's registration receiver.
 */
package kr.co.vp.vcoupon.push.gcm;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String GCM_RECEIVED_TOKEN_ID = "gcmReceivedTokenId";
}
