/*
 * Device-specific hook that switches the display backlight on or off.
 */
package br;

public interface Plugin
{
	void backlight(boolean on);
}
