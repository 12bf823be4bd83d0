/*
 * Detects the soft keyboard by watching the visible window frame of the activity's root view and
 * firing document events in the page. A global layout listener compares each frame height with the
 * one before. A shrink of more than 150 pixels fires cybo_showkeyboard, and a growth of more than
 * 150 fires cybo_hidekeyboard, each with the size change and the edge that moved. All state is
 * static and shared by the single instance and the listener, and initialize must run with the root
 * view before layouts are tracked.
 */
package com.meldaro.directory;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import org.apache.cordova.CordovaActivity;

public class LayoutChangeManager {
	private static LayoutChangeManager instance = null;

	private static int originalHeight = 0;
	private static int curHeight = 0;
	/**
	 * -666 marks top and bottom as not yet recorded, and the first layout pass fills them in.
	 */
	private static float top = -666;
	private static float bottom = -666;
	private static int newHeight = 0;
	private static Rect viewRect = new Rect();
	private static View rootView = null;
	private static CordovaActivity app = null;
	
	// Private constructor prevents instantiation from other classes
	private LayoutChangeManager() { }
	public static LayoutChangeManager getInstance() {
		if (instance == null) {
			instance = new LayoutChangeManager();
		}
		
		return instance;
	}
	
	public LayoutChangeManager initialize(View layout, Context context) {
		LayoutChangeManager.rootView = layout;
		app = (CordovaActivity) context;
		LayoutChangeManager.originalHeight = rootView.getMeasuredHeight();
		LayoutChangeManager.attachListener();
		return LayoutChangeManager.instance;
	}
	
	private static LayoutChangeManager attachListener() {
		if (LayoutChangeManager.rootView == null) {
			// Without a root view there is no observer to attach to.
			throw new NullPointerException();
		} 
		
		LayoutChangeManager.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		     @Override
		     public void onGlobalLayout() {
		          Rect r = new Rect();
		          LayoutChangeManager.rootView.getWindowVisibleDisplayFrame(r);

		          if (top == -666) {
		        	  top = r.top;
		          }
		          if (bottom == -666) {
		        	  bottom = r.bottom;
		          }
		          
		          // On the first pass, curHeight 0 is seeded with the current frame height, so
		          // heightDiff is 0 and no event fires.
		          if (curHeight == 0) {
		        	  curHeight = r.bottom - r.top;
		          }
		          
		          newHeight = r.bottom - r.top;
		          
		          // Example: curHeight 1200 and a new frame 700 tall give heightDiff 500, above
		          // 150, so cybo_showkeyboard fires with size 500. Going back to 1200 gives -500,
		          // and cybo_hidekeyboard fires with size 500.
		          int heightDiff = curHeight - newHeight;
		          String movement_type = "undefined";
		         
		          // The edge names the side of the frame that moved compared with the last pass.
		          // It stays 'undefined' if neither edge passed its recorded value.
		          if (heightDiff < 0) {
		        	  // height increased. keyboard hiding
		        	  if (r.bottom > bottom) {
		        		  movement_type = "bottom";
		        	  } else if (r.top < top) {
		        		  movement_type = "top";
		        	  }
		        	  // Changes of 150 or less are recorded but fire no event.
		        	  if (heightDiff < -150) {
		        		  app.sendJavascript(
		        				  String.format("cordova.fireDocumentEvent('cybo_hidekeyboard', {size:%d, edge:\"%s\"});",heightDiff * -1,movement_type)
		        		  );
		        	  }
		          } else if (heightDiff == 0) {
		        	  // no size change
		          } else if (heightDiff > 0) {
		        	  // height decreased. keyboard showing
		        	  if (r.bottom < bottom) {
		        		  movement_type = "bottom";
		        	  } else if (r.top > top) {
		        		  movement_type = "top";
		        	  }
		        	  
		        	  if (heightDiff > 150) {
		        		  app.sendJavascript(
		        				  String.format("cordova.fireDocumentEvent('cybo_showkeyboard', {size:%d, edge:\"%s\"});",heightDiff,movement_type)
		        		  );
		        	  }
		          }
		          // The frame is saved on every pass, so each comparison is against the previous
		          // layout, not the first.
		          curHeight = newHeight;
		          bottom = r.bottom;
		          top = r.top;
		     }
		});
		return LayoutChangeManager.instance;
	}
	
	
}
