// Stand-in for the interstitial ad that the app shows after a restart and a save: ad services
// are not rebuilt here, so it shows no ad.
package hu.zaldetra.photowarp2;

//************************************************************************
class Interstitial
{
	void Show()
	{
	}
}
