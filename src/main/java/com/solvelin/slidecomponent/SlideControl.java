/*
 * Operations a slide container offers: switching touch sliding on or off and toggling the menu.
 */
package com.solvelin.slidecomponent;

public interface SlideControl {
	public void setSlideEnabled(boolean enabled);

	public void toggle();
}
