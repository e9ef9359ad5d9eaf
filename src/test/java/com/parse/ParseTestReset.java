package com.parse;

/**
 * Robolectric makes a new Application (and so a new Parse.initialize) for each test, while the
 * Parse SDK keeps its plugins in static fields: this forgets them after each test.
 */
public final class ParseTestReset {

	private ParseTestReset() {}

	public static void reset() {
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
