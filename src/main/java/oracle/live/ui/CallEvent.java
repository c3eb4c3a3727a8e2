/*
 * Delivers the outcome of an ended call to a CommunicationListener. The static show methods fill a
 * new CallEvent with the listener's context, the title, an optional image, the end reason and a
 * message. They put the duration string into a one-entry extras map and pass the event to the
 * listener's onCallEventError.
 */
package oracle.live.ui;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import oracle.live.api.LiveStatusProvider;

/**
 *  This will hold the call ended events that will be sent to 
 *  the application through CommunicationListener
 *
 */

public class CallEvent implements LiveStatusProvider{
	private Context contextApp;
	private String title;
	private Bitmap bitmap;
	private String message;
	public static String KEY_CALL_DURATION =
		"CallDuration";
	private Map<String,String> extras = new HashMap<String, String>();
	public CallEndReason callback;
	
	
    /**
     * Does nothing when listener is null. Otherwise the event is delivered directly on the calling
     * thread. The new extras map replaces the default empty one, so getExtras returns exactly one
     * entry: KEY_CALL_DURATION mapped to time, even when time is null.
     */
    static public void show(CommunicationListener listener,String title, Bitmap image, String time, CallEndReason type,String info){
    	
    	if(listener != null){
    		CallEvent cEvent = new CallEvent();
	    	cEvent.setCallback(type);
	        cEvent.setContext(listener.getContext());
	        cEvent.setTitle(title);
	        if(image != null){
	        	cEvent.setBitmap(image);
	        }
	        Map<String, String> tempExtras = new HashMap<String, String>(1);
	        tempExtras.put(KEY_CALL_DURATION, time);
	        cEvent.setExtras(tempExtras);
	        // message has no setter, so it is assigned directly; FeedbackPresenter compares it
	        // with a localized string.
	        cEvent.message = info;
	        listener.onCallEventError(cEvent);
    	}
        
    }
    
    static public void show(CommunicationListener listener,String title, String time, CallEndReason type,String info){
    	show(listener, title,null,time,type,info);
    }
	@Override
	public LiveStatusProvider.CallEndReason getStatus() {
		// Returns the end reason stored by setCallback, or null if none was set.
		return callback;
	}
	
	
	public void setContext(Context c){	contextApp = c;	}
	public void setBitmap(Bitmap b){	bitmap = b;	}
	public void setTitle(String t){ title = t;}
	public void setExtras(Map<String,String> e){ extras = e;}
	public void setCallback(CallEndReason e){ callback = e;}
	public Bitmap getBitmap() { return bitmap; }
	public Context getContext() {	return contextApp;	}
	public String getMessage(){ return message;	}
	public String getTitle(){return title;}
	public Map<String,String> getExtras(){return extras;}
}
