/*
 * Holds the control colours in static fields that applyTheme sets from a theme name;
 * PlayerControls reads them when styling, so applyTheme must run before applyStyle. "dark" picks
 * one set and any other name the satin set.
 */
package com.valsano.perfectplayer;

import android.graphics.Color;

/**
 * Colours of the controls for the theme chosen in the settings.
 */
public class ThemeManager
{
	public static int backgroundColor;
	public static int textColor;
	public static int selectedColor;
	public static int accentColor;
	public static int subtitleEdgeColor;

	public static void applyTheme(String name)
	{
		if ("dark".equals(name))
		{
			backgroundColor = Color.argb(0xe0, 0x10, 0x10, 0x10);
			textColor = Color.rgb(0xe0, 0xe0, 0xe0);
			selectedColor = Color.rgb(0x30, 0x60, 0xa0);
			accentColor = Color.rgb(0x60, 0xa0, 0xff);
			subtitleEdgeColor = Color.BLACK;
		}
		else
		{
			// satin
			backgroundColor = Color.argb(0xd0, 0x20, 0x18, 0x30);
			textColor = Color.WHITE;
			selectedColor = Color.rgb(0xff, 0x90, 0x20);
			accentColor = Color.rgb(0xff, 0xc0, 0x60);
			subtitleEdgeColor = Color.rgb(0x20, 0x18, 0x30);
		}
	}
}
