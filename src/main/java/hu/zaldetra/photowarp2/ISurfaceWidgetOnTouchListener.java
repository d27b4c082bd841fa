/*
 * The action a widget runs when it is clicked; the tests call it directly.
 */
package hu.zaldetra.photowarp2;

//************************************************************************
interface ISurfaceWidgetOnTouchListener
{
	void OnClick();
}
