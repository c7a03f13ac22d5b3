/*
 * Adds to MyMessage a SlideView field with plain accessors; being transient, it comes back null
 * from deserialization and does not change the serialized form.
 */
package com.zenlavex.kepler.bo;

import com.zenlavex.kepler.view.SlideView;
import com.zenlavex.lib.kepler.bo.MyMessage;

/**
 * A MyMessage that also remembers the SlideView row currently showing it. The row is a view, so
 * it is transient and never serialized; MessagesActivity copies the fields into a plain MyMessage
 * before putting one into an Intent.
 */
public class MyMessageS extends MyMessage {

	private static final long serialVersionUID = 4062180927355146733L;

	private transient SlideView mSlideView;

	public SlideView getSlideView() {
		return mSlideView;
	}

	public void setSlideView(SlideView slideView) {
		this.mSlideView = slideView;
	}

}
