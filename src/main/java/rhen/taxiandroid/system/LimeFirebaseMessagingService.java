/*
 * Handles each incoming Firebase message by logging its sender, data and notification body. It
 * then opens the frmFcmMessage screen, even when the message has no data. The message's title,
 * body, payload and payloadtype data fields are passed to that screen as extras.
 */
package rhen.taxiandroid.system;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import rhen.taxiandroid.ngui.frmFcmMessage;

public class LimeFirebaseMessagingService extends FirebaseMessagingService 
{
  private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(getClass());


  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) 
  {
  	log.debug("From: " + remoteMessage.getFrom());

    if (remoteMessage.getData().size() > 0) 
    {
      log.debug("Message data payload: " + remoteMessage.getData());
      // Only logs; no other work is done for the data payload.
      handleShortLivedTask();
    }

    if (remoteMessage.getNotification() != null) 
    {
      log.debug("Message Notification Body: " + remoteMessage.getNotification().getBody());
    }

	    Intent screen = new Intent();
	    screen.setClass(this, frmFcmMessage.class);
	    // A service has no activity task of its own, so starting an activity from it needs this
	    // flag.
	    screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    // only the known message fields are passed on to the screen
	    for (String s : remoteMessage.getData().keySet())
  		{
  			if (s.equals("title") || s.equals("body") || s.equals("payload") || s.equals("payloadtype"))
  				screen.putExtra(s, remoteMessage.getData().get(s));
  		}

	    startActivity(screen);
  }

  private void handleShortLivedTask()
  {
    log.debug("Short lived task is done.");
  }

}
