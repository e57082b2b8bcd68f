// Stand-in for the AdMob SDK: an ad request, made with its Builder. It carries nothing.
package com.google.android.gms.ads;

/**
 * An empty ad request.
 */
public final class AdRequest {

	private AdRequest() {
	}

	/**
	 * Builds an AdRequest.
	 */
	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
