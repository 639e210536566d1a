/*
 * Holds one navigation drawer row: title, icon resource and changeable badge text.
 */
package com.solmetra.psomobile;

class DrawerItem {
	final String title;
    final int iconRes;
    String badge;

	DrawerItem(String title, int iconRes, String badge) {
		this.title = title;
        this.iconRes = iconRes;
		this.badge = badge;
	}
}
