package com.selnedor.ui.customviews;

/**
 * Called on release only, and only when the state changed.
 */
public interface SlipChangeListener {
/**
 * 开启或关闭滑动开关后的状态
 * @param onOrOff
 */
	public void onSlipChanged(boolean onOrOff);
}
