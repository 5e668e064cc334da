/*
 * Static helpers for the TTS code: androidLog writes a verbose log line tagged with the caller's
 * simple class name, method and line when ShowLog is true; getVersionCode reads the app's
 * versionCode; join concatenates two byte arrays.
 */
package com.ralvitra.tts;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Util {

	private Util() {
	}
	
	public static boolean ShowLog = true;
	public static String mYtAG = "+_+";
	public static void androidLog(String msg){
		if (!ShowLog) {
			// nothing
		}else{
			// Frame 0 of a fresh Throwable is androidLog itself, so index 1 is the caller whose
			// name and line go into the prefix.
			StackTraceElement[] es = new Throwable().getStackTrace();
			StackTraceElement e = es[1];
			String myClassName = e.getClassName();
			int lastPos = myClassName.lastIndexOf(".");
			// Keeps only the simple class name, e.g. "com.ralvitra.tts.Util" becomes "Util".
			myClassName = myClassName.substring(lastPos + 1, myClassName.length());

			msg = "[" + myClassName + "." + e.getMethodName()+" line:"+e.getLineNumber()+"] >> "+ msg;
			Log.v(mYtAG, msg);
		}
	}

	public static int getVersionCode(Context ctx) {
		// Stays 1 when the package lookup throws NameNotFoundException.
		int versionCode = 1;
		try {
			PackageManager packageManager = ctx.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					ctx.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static byte[] join(byte[] a, byte[] b) {
		// If one side is null, the other array is returned as the same reference, and if both are
		// null the result is null.
		if (a == null || b == null){
			if(a != null && b == null){
				return a;
			}
			
			if(a == null && b != null){
				return b;
			}
			
			return null;
		}
	
		// e.g. a={1,2}, b={3}: buf has length 3, a fills indexes 0..1 and b starts at offset 2,
		// giving {1,2,3}.
		byte[] buf = new byte[a.length + b.length];
		System.arraycopy(a, 0, buf, 0, a.length);
		System.arraycopy(b, 0, buf, a.length, b.length);
		
		return buf;
	}
}
