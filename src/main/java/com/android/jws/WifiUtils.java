/*
 * Holds the application context it is built with and does nothing else.
 */
package com.android.jws;

import android.content.Context;

/**
 * The Wi-Fi interface JwsManager hands out.
 */
public class WifiUtils {
	private final Context mContext;

	public WifiUtils(Context context) {
		mContext = context;
	}
}
