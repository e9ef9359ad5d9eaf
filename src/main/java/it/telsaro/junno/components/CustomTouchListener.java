package it.telsaro.junno.components;

/**
 * Told when a finger goes down on a view and when it lifts (or the touch is cancelled).
 */
public interface CustomTouchListener {

	void onActionDown();

	void onActionUp();
}
