/*
 * Declares a subclass of MsgProvider that adds no code of its own.
 */
package kr.co.vp.vcoupon.push.telvanix;

import com.telvanix.lib.db.MsgProvider;

/**
 * With an empty body, every constructor call and method resolves to MsgProvider's inherited
 * members.
 */
public class TelvaNixProvider extends MsgProvider{

}
