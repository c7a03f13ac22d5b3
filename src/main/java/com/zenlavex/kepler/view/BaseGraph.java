/*
 * Sets up a base chart view whose geometry waits until the view is laid out. A posted runnable
 * reads the screen size from PhoneUtil and the view's own size. It scales the chart origin from a
 * 640×1136 reference screen and splits the height above the origin into yGridCount rows. It then
 * calls init(), which subclasses override to use these fields. Until the runnable runs, every
 * geometry field is zero.
 */
package com.zenlavex.kepler.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenlavex.kepler.util.PhoneUtil;
import com.zenlavex.lib.kepler.util.LibLog;

public class BaseGraph extends View {
	
	private static final String TAG = BaseGraph.class.getSimpleName();

	/**
	 * 手机的宽
	 */
	protected int phoneWidth;
	/**
	 * 手机的高
	 */
	protected int phoneHeight;
	/**
	 * 给个显示屏的宽
	 */
	protected int width;
	/**
	 * 给个显示屏的高
	 */
	protected int height;
	
	protected int originPointX;
	
	protected int originPointY;
	
	/**
	 * 字体大小
	 */
	protected int fontSize = 22;
	/**
	 * 原点半径
	 */
	protected int originRadius = 6;
	/**
	 * y轴网格数量
	 */
	protected int yGridCount = 9;
	/**
	 * y轴每个网格的高度
	 */
	protected int gridHeight;

	public BaseGraph(Context context) {
		super(context);
		baseInit();
	}

	public BaseGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		baseInit();
	}

	public BaseGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		baseInit();
	}
	
	private void baseInit() {
		post(new Runnable() {
			@Override
			public void run() {
				// The context must be an Activity, or this cast throws ClassCastException.
				int[] screenPixels = PhoneUtil.getScreenPixels((Activity) getContext());
				phoneWidth = screenPixels[0];
				phoneHeight = screenPixels[1];
				width = getWidth();
				height = getHeight();
				// 原点x和y占比640*1136
				originPointX = phoneWidth * 48 / 640;
				// Example: a 1080×1920 phone and view height 800 give originPointX 1080*48/640=81
				// and originPointY 800-1920*38/1136=736, so gridHeight is (736-11)/9=80.
				originPointY = height - phoneHeight * 38 / 1136;
				gridHeight = (originPointY - (fontSize / 2)) / yGridCount; 
				LibLog.d(TAG, "init()-width:" + width + ",height:" + height
						+ ",originPointX:" + originPointX
						+ ",originPointY:" + originPointY
						+ ",phoneWidth:" + phoneWidth
						+ ",phoneHeight:" + phoneHeight);
				init();
			}
		});
	}
	
	protected void init() {
	}
	
}
