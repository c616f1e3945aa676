package com.e1c.mobile;

/**
 * Ids of the app's own resources that activities look up: the map screen's layout and its map
 * fragment.
 */
final class AppResources {
	static final class ViewIds {
		static final int map = R.id.map;
	}

	static final class LayoutIds {
		static final int map_impl = R.layout.map_impl;
	}
}
