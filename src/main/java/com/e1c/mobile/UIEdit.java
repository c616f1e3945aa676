package com.e1c.mobile;

/**
 * An edit field of the engine.
 */
class UIEdit extends UIView {
	/**
	 * The edit field that has the keyboard.
	 */
	static UIEdit activeEdit;
}
