/*
 * Replaces Cordova's WebView so that page scrolling happens only on request. Cybo.makeWebView
 * creates it, and Scroller hands JavaScript scroll requests to cyboScrollTo. Every constructor
 * applies the same settings tweak after the matching CordovaWebView constructor.
 */
package com.meldaro.directory;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CordovaWebView;

/**
 * WebView subclass whose scrollTo is gated by allowScroll. Only cyboScrollTo opens the gate, so
 * every other scroll call is logged and dropped.
 */
public class CyboWebView extends CordovaWebView {
    private boolean allowScroll = false;
    
    
    /**
     * Each of the four constructors defers to the matching superclass constructor and then runs
     * gingerbreadNavDumpFix.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CyboWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        
        gingerbreadNavDumpFix();
    }

    public CyboWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        gingerbreadNavDumpFix();
    }   

    public CyboWebView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        
        gingerbreadNavDumpFix();
    }
    
    public CyboWebView(Context context) {
        super(context);

        gingerbreadNavDumpFix();
    }

    /**
     * Scroller forwards page scroll requests here, and they pass the allowScroll gate.
     */
    public void cyboScrollTo(int x, int y) {
    	// The flag is set and reset around a single synchronous call, so only the nested
    	// super.scrollTo passes the gate.
    	allowScroll = true;
    	scrollTo(x, y);
    	allowScroll = false;
    }
    
    @Override 
   public void scrollTo(int x, int y) {
    	// allowScroll is true only while cyboScrollTo runs.
    	if (allowScroll) {
    		System.out.println(String.format("call to scrollTo. allowScroll=True. calling WebView.scrollTo(%d,%d)",x,y));
    		super.scrollTo(x, y);
    	} else {
    		System.out.println("call to scrollTo, allowScroll=False.");
    	}
    }

	/**
	 * setNavDump is looked up by reflection, so if WebSettings lacks it, NoSuchMethodException is
	 * caught and nothing happens. It is invoked with false only below Honeycomb and for one
	 * manufacturer; on every other device the lookup result is left unused.
	 */
	private void gingerbreadNavDumpFix() {
		
        try {
            Method gingerbread_getMethod =  
            WebSettings.class.getMethod("setNavDump", new Class[] { boolean.class });
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB &&
                    Build.MANUFACTURER.contains("HTC"))
                gingerbread_getMethod.invoke(super.getSettings(), false);
        }
        catch(NoSuchMethodException nsme) { }
        catch(IllegalArgumentException e) {}
        catch(IllegalAccessException e) {}
        catch(InvocationTargetException e) {}
    }
}
