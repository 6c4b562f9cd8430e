/*
 * Forwards numeric messages from the native side to Android actions on MainActivity. handleMessage
 * first passes every message to the base handler, then switches on the ID. Most cases copy the
 * needed entries of paramArray into final locals and post a Runnable to the UI thread of
 * MainActivity.main, so the work runs after handleMessage returns. Arguments are read from index 1
 * upward. Sharing takes two messages: the share-text message stores joined text in a static field,
 * and a later share-picture message sends that text with the picture.
 */
package com.daldavan.tgusa;

import android.util.Log;

import com.calnetec.templegate.BaseActivity;
import com.calnetec.templegate.Bridge;
import com.calnetec.templegate.NativeMessageHandler;

public class MainNativeMessageHandler extends NativeMessageHandler
{
    
    /**
     * Each case label below is compared with the messageID argument; an ID with no matching case
     * falls to the default branch and does nothing here.
     */
    static final int MESSAGE_INAPP_PURCHASE_EX = 131;
    static final int MESSAGE_INAPP_PURCHASE = 130;
    static final int MESSAGE_FACEBOOK_LOGIN = 310;
    static final int MESSAGE_FACEBOOK_SHARE_TEXT = 876;
    static final int MESSAGE_FACEBOOK_SHARE_PIC = 976;
    static final int MESSAGE_FIND_US_ON = 567;
    static final int MESSAGE_REMOVE_ORDER   = 4001;
    static final int MESSAGE_SHOW_CHARGE_UI = 4002;
    static final int MESSAGE_USER_REGISTER = 601;
    static final int MESSAGE_USER_LOGIN = 602;
    static final int MESSAGE_ROLE_LEVELUP = 603;
    static final int MESSAGE_EXT_NOTIFY_URL = 605;
    static final int MESSAGE_ENTER_GAME = 606;
	@Override
    public void handleMessage(int messageID, String[] paramArray , final BaseActivity main)
	{
	    // Runs before the switch, so the base handler sees every ID, including the ones also
	    // handled below.
	    super.handleMessage(messageID, paramArray, main);
		
		switch( messageID )
		{
		case MESSAGE_FACEBOOK_LOGIN:
            // The login is posted instead of called directly, so it runs later on the UI thread.
            MainActivity.main.runOnUiThread(new Runnable()
            {
              public void run()
              {
                MainActivity.main.FaceBookLogin();
              }
            });
            break;
		case MESSAGE_FIND_US_ON:
			// Declared final so the anonymous Runnable can capture it.
			final String url = paramArray[1];
            MainActivity.main.runOnUiThread(new Runnable()
            {
              public void run()
              {
                Bridge.openURL(url);
              }
            });
		    break;
		case MESSAGE_FACEBOOK_SHARE_TEXT:
		    // Joins paramArray[1..] with "@" between items, e.g. {x, "a", "b", "c"} gives "a@b@c";
		    // with a one-element array the text stays "". Nothing is posted here.
		    shareText = "";
		    int size = paramArray.length;
		    for(int iLoc = 1;iLoc < size;iLoc++){
		        shareText += paramArray[iLoc];
		        if(iLoc != size -1){
		            shareText += "@";
		        }
		    }
			break;
		case MESSAGE_FACEBOOK_SHARE_PIC:
		    sharePicture = paramArray[1];
		    // Copies the statics into finals, so the Runnable uses the values from this call even
		    // if a later message changes the statics first.
		    final String text = shareText, picture = sharePicture;
		    MainActivity.main.runOnUiThread(new Runnable()
            {
                public void run()
                {
                  MainActivity.main.FaceBookShare(text, picture);
                }
                });
            break;
		case MESSAGE_INAPP_PURCHASE_EX:
		    final String productId = paramArray[1];
            // Reads index 7, so this message needs at least eight entries; indices 2 to 6 are not
            // used here.
            final String serverId = paramArray[7];
            MainActivity.main.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    /**
                      * 如果上次的订单没有删除则重新掉用删除订单接口
                      */
                    MainActivity.main.doUnFinishOrder();  
                    // Runs in the same Runnable after doUnFinishOrder, so the pending-order call
                    // always comes before the new purchase starts.
                    MainActivity.googleIap(productId,serverId);
                }
            });
			break;
		case MESSAGE_REMOVE_ORDER:
		    final String order_id = paramArray[1];
		    final String product_id = paramArray[2];
		    MainActivity.main.runOnUiThread(new Runnable()
		    {
    			public void run()
    			{
    			   MainActivity.removeCachedOrder(order_id, product_id);
    			}
		    });
			break;
		case MESSAGE_SHOW_CHARGE_UI:
		    MainActivity.main.runOnUiThread(new Runnable()
		    {
    			public void run()
    			{
    			   MainActivity.main.doUnFinishOrder();
    			}
		    });
            break;
		case MESSAGE_USER_REGISTER:
            Log.e("NativeMessage","MESSAGE_USER_REGISTER (601)");
            break;
        case MESSAGE_USER_LOGIN:
            Log.e("NativeMessage","MESSAGE_USER_LOGIN (602)");
            break;
        case MESSAGE_ROLE_LEVELUP:
            String newLevel = paramArray[1];
            Log.e("NativeMessage","MESSAGE_ROLE_LEVELUP (603), newLevel = " + newLevel);
            break;
        case MESSAGE_EXT_NOTIFY_URL:
            String pushInfoUrl = paramArray[1];
            String pushInfoAppkey = paramArray[2];
            // Unlike the other cases, this runs directly on the calling thread.
            MainActivity.main.setExtNotifyUrl(pushInfoUrl, pushInfoAppkey);
            break;
        case MESSAGE_ENTER_GAME:
            final String server_id = paramArray[1];
            final String role_id = paramArray[2];
            final String server_name = paramArray[3];
            final String role_name = paramArray[4];
            MainActivity.main.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    MainActivity.main.notifyUserIdAndServer(server_id, role_id, server_name, role_name);
                }
            });
            break;
		default:
			break;
		}
	}
	/**
	 * Static, so the value is shared by all handler instances and kept between messages; it is
	 * null until the first share-text message.
	 */
	private static String shareText;
	private static String sharePicture;
}
