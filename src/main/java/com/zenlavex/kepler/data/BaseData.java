/*
 * Base for the static preference helpers. getSharedPreferences opens the private file named by
 * KEY, so every subclass shares one store.
 */
package com.zenlavex.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

public class BaseData {
	protected static final String KEY = "keplerData";

	protected static final SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}
}
