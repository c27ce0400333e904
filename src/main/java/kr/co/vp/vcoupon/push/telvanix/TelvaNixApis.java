/*
 * Sends commands to the push library's service as broadcasts: every method builds an ACTION_SEND
 * intent from PushApis, puts a data_type code in its extras and adds the app's package name as its
 * category. The codes sent are 0 register, 2 status, 4 unregister, 5 start, 6 stop and 7 feedback;
 * TelvaNixReceiver.onReceive switches on the same numbers. No state is kept, so a fresh instance
 * can be created for each call.
 */
package kr.co.vp.vcoupon.push.telvanix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvanix.lib.PushApis;

import kr.co.vp.vcoupon.utils.Logger;

public class TelvaNixApis 
{
	public void TelvaNixRegistID(Context ctx, String mCp_id, String mServiceId, String mAdditional, String mPublic_reg_id, String phoneNum, boolean rejectNoticeAndAd) {
		// When rejectNoticeAndAd is set, slots 20 and 21 become true and the other 30 stay false;
		// otherwise all 32 slots are false.
		boolean[] mRejectSet = new boolean[32];
		
		if( rejectNoticeAndAd ) { // 광고 전송 유무가 True면 광고와 공지는 전송 거부(False)입니다.
			mRejectSet[PushMsgInfo.PUSH_MSG_TYPE_VP_NOTICE] = true;
			mRejectSet[PushMsgInfo.PUSH_MSG_TYPE_VP_AD] = true;
		}
		
		Logger.i("TelvaNixApis", "TelvaNixApis cp_id : " + mCp_id);
		Logger.i("TelvaNixApis", "TelvaNixApis serviceId : " + mServiceId);
		Logger.i("TelvaNixApis", "TelvaNixApis additional : " + mAdditional);
		Logger.i("TelvaNixApis", "TelvaNixApis public_reg_id : " + mPublic_reg_id);
		Logger.i("TelvaNixApis", "TelvaNixApis phoneNum : " + phoneNum);
		Logger.i("TelvaNixApis", "TelvaNixApis ctx.getPackageName() : " + ctx.getPackageName());
				
		// Registration is the only command with a payload beyond the code: cp id, service id,
		// additional info, public registration id, the reject array and the phone number.
		Intent intent = new Intent(PushApis.INTENT.ACTION_SEND);
		Bundle dataBundle = new Bundle();
		dataBundle.putInt("data_type", 0);
		dataBundle.putString("cp_id", mCp_id);
		dataBundle.putString("service_id", mServiceId);
		dataBundle.putString("additional_info", mAdditional);
		dataBundle.putString("public_reg_id", mPublic_reg_id);
		dataBundle.putBooleanArray("cate_reject_set", mRejectSet);
		dataBundle.putString("phone_num", phoneNum);
		intent.putExtras(dataBundle);
		intent.addCategory(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}
	
	public void TelvaNixServiceStatus(Context ctx) {
		Intent intent = new Intent(PushApis.INTENT.ACTION_SEND);
		Bundle bundle = new Bundle();
		bundle.putInt("data_type", 2);
		intent.putExtras(bundle);
		intent.addCategory(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	public void TelvaNixUnRegistID(Context ctx) {
		Intent intent = new Intent(PushApis.INTENT.ACTION_SEND);
		Bundle bundle = new Bundle();
		bundle.putInt("data_type", 4);
		intent.putExtras(bundle);
		intent.addCategory(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}
		
	public void TelvaNixFeedbackMsg(Context ctx, String pushMsgID) {
		Intent intent = new Intent(PushApis.INTENT.ACTION_SEND);
		Bundle bundle = new Bundle();
		bundle.putInt("data_type", 7);
		// feedback 0 is the only feedback value this class ever sends.
		bundle.putInt("feedback", 0);
		bundle.putString("push_msg_id", pushMsgID);
		intent.putExtras(bundle);
		intent.addCategory(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	public void TelvaNixServiceStart(Context ctx) {
		Intent intent = new Intent(PushApis.INTENT.ACTION_SEND);
		Bundle bundle = new Bundle();
		bundle.putInt("data_type", 5);
		intent.putExtras(bundle);
		intent.addCategory(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	public void TelvaNixServiceStop(Context ctx) {
		Intent intent = new Intent(PushApis.INTENT.ACTION_SEND);
		Bundle bundle = new Bundle();
		bundle.putInt("data_type", 6);
		intent.putExtras(bundle);
		intent.addCategory(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}
}
