// Stand-in for the AdMob AdRequest: a small working replacement written from this project's
// callers. It carries nothing; the stand-in AdView that takes it shows no ads.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
