/*
 * Background service whose thread loops and can post notifications built from a message string.
 * onStartCommand builds a shared Notification and a PendingIntent that opens MainActivity. It then
 * stops any earlier MessageThread through its isrunning flag and starts a new one. Each loop pass
 * calls getSleepTime, which alternates between a random in-window delay and a full day using the
 * isInTime state. The message string holds newline-separated fields: type, title, body and, for
 * type "1", a URL.
 */
package com.daldavan.tgusa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

public class msgpush extends Service {
	
	private MessageThread messagethread = null; 
	private Intent messageintent = null;
	private PendingIntent messagependingintent = null;
	private int messagenotificationid = 1000;
	private Notification messagenotification = null;
	private NotificationManager messagenotificationmanager = null;
	
	private Random random = new Random();
	
	
	/**
	 * Shared across getSleepTime calls: after an in-window call it is true, and the next call
	 * returns 24 hours and sets it back to false.
	 */
	private boolean isInTime = false;
	
	private static String[] LANGUAGE = {
		"zh_CN",
		"zh_CN",
		"en_US",
		"zh_TW",
        "ko_KR",
        "ja_JP",
        "en_GB",
        "en_CA",
        "fr_FR",
        "de_DE",
        "it_IT",
        "fr_CA",
    };
   	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Each start rebuilds the notification, stops the earlier MessageThread and starts another.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reseeds from the clock on every start.
		random.setSeed(System.currentTimeMillis());
		messagenotification = new Notification();
		messagenotification.icon = R.drawable.ic_launcher;
		messagenotification.tickerText = "圣殿之门新消息";
		messagenotification.defaults = Notification.DEFAULT_SOUND;
		// FLAG_AUTO_CANCEL removes the notification when it is tapped.
		messagenotification.flags |= Notification.FLAG_AUTO_CANCEL;
		messagenotificationmanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		messageintent = new Intent(this, MainActivity.class);// 定义一个PendingIntent，点击Notification后启动一个Activity
		messageintent.setAction(Intent.ACTION_MAIN);
		messageintent.addCategory(Intent.CATEGORY_LAUNCHER);
		// FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of creating
		// another.
		messagependingintent = PendingIntent.getActivity(this, 0, messageintent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The old thread only stops at its next loop check, after its current sleep ends.
		if (messagethread != null)
			messagethread.isrunning = false;
		messagethread = new MessageThread();
		messagethread.isrunning = true;
		messagethread.start();
		return super.onStartCommand(intent, flags, startId);
	}
	
	public boolean isAllowNotify()
	{
		SharedPreferences settings = getSharedPreferences("share",Context.MODE_PRIVATE);
		// Returns true when the preference was never stored.
		return settings.getBoolean("isAlowMessage", true);
	}
	
	/**
	 * Returns a delay in milliseconds between 6h and 21h. Outside isInTime at 10h: random in
	 * [0,11h). At 3h: [0,15h) plus 3h. At 22h: [0,15h) plus 8h. The call after an in-window result
	 * returns 24h.
	 */
	public long getSleepTime()
	{
		long hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		long minhour = 6L;
		long maxhour = 21L;
		long unit = 60*60*1000L;
		long sptime = Math.abs(random.nextLong())%((maxhour-minhour)*unit);
		if(!isInTime){
			if(hour >= minhour && hour <= maxhour){
				// At hour 21 the span would be zero and the modulus would throw, so one hour is
				// used instead.
				if(maxhour-hour != 0)
					sptime = Math.abs(random.nextLong())%((maxhour-hour)*unit);
				else
					sptime = Math.abs(random.nextLong())%(1L*unit);
				isInTime = true;
			}
			else if(hour < minhour)
			{
				isInTime = false;
				sptime = sptime +(minhour-hour)*unit;
			}
			else if(hour > maxhour)
			{
				isInTime = false;
				sptime = sptime +(24-hour+minhour)*unit;
			}
		}
		else
		{
			sptime = 24*unit;
			isInTime = false;
		}
		
		// Keeps the result at most one day.
		if(sptime > 24*unit)
			sptime = 24*unit;
		
		System.out.println("hour = " + sptime / unit + " spt = " + sptime );
		return sptime ;
	}
	
	/**
	 * Builds Android/data/<package>/files under external storage, ending in a separator, and
	 * creates its missing parent folders. It returns "" if the storage is not mounted or an
	 * exception occurs.
	 */
	public String getPackagePath(String foldername){
		String packagename = this.getPackageName();
		if(Environment.getExternalStorageState().equals("mounted"))//判断SDcard是否被挂载（存在）    
	    {  
	        try{  
	            File sdfile = Environment.getExternalStorageDirectory();
	            File MyPackage = new File(sdfile.getAbsolutePath() + File.separator+"Android"+File.separator+"data"+File.separator+packagename
	                    +File.separator+"files");
	            createPath(MyPackage);
	            System.out.println(MyPackage.getAbsolutePath());
	            return MyPackage.getAbsolutePath()+File.separator;
	        }  
	        catch(Exception e)  
	        {  
	            e.printStackTrace();  
	        } 
	    }
		return "";
	}

	/**
	 * Creates only the missing ancestors of file, not file itself. The recursion creates them
	 * top-down, e.g. for .../data/pkg/files it first ensures .../data exists, then makes
	 * .../data/pkg.
	 */
	public static void createPath(File file) throws IOException {
		if (file == null || file.getParentFile() == null
				|| (file.getParentFile().exists() && file.getParentFile().isDirectory()))
			return;
		createPath(file.getParentFile());
		file.getParentFile().mkdir();
	}
	
	public String getservermessage() throws IOException, InterruptedException {
		// Fixed message in the format parsed by MessageThread: type "0", title, body.
		return "0\ntest\ncan you see?";
	}
	
	class MessageThread extends Thread{
		/**
		 * volatile so that onStartCommand setting it to false from another thread is seen by the
		 * loop.
		 */
		public volatile boolean isrunning = true;
		
		public boolean isguozhannotify = false;
		public boolean istilinotify1 = false;
		public boolean istilinotify2 = false;
		public boolean istilinotify3 = false;
		public boolean ispvp1 = false;
		public boolean ispvp2 = false;
		String appName = "";
		String appTitle = "";
		
		public boolean isteat = false;
		
		boolean isAllow = true;
		
		@Override
		public void run() {
			boolean bSend = true;
			while(isrunning)
			{
			   try {
					long time = getSleepTime();
					long l = System.currentTimeMillis()+time;
					time = System.currentTimeMillis();
					if(!bSend)
					{
						String mm = getservermessage();
						if(mm !=null && !"".equals(mm))
						{
							String[] mms = mm.split("\n");
							// Needs at least three lines; type "1" also reads mms[3], so it needs
							// a fourth line with the URL.
							if(mms.length > 2){
								if(mms[0].equals("0")){
									messagenotification.setLatestEventInfo(msgpush.this, mms[1],
											mms[2], messagependingintent);
			                        messagenotificationmanager.notify(messagenotificationid, messagenotification);
								}else if (mms[0].equals("1")){
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mms[3]));
									messagependingintent = PendingIntent.getActivity(msgpush.this, 0, browserIntent, 0);
									messagenotification.setLatestEventInfo(msgpush.this, mms[1],
											mms[2], messagependingintent);
									messagenotificationmanager.notify(messagenotificationid, messagenotification);
								}
								// A new ID for each message, so a later notification does not
								// replace the earlier one.
								messagenotificationid++;
							}
						}
						bSend = true;
					}
					// The loop wakes every 2 seconds, whatever delay getSleepTime returned.
					Thread.sleep(1000 * 2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
