// Stand-in for Meta Audience Network's Ad (the SDK is not served; ads are not rebuilt).
package com.facebook.ads;

/**
 * Declares no methods here, whereas the SDK's Ad declares loadAd and destroy among others.
 */
public interface Ad {
}
