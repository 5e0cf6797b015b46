// Stand-in for Meta Audience Network's AdError (the SDK is not served; ads are not rebuilt).
package com.facebook.ads;

/**
 * Empty here; the SDK's AdError carries an error code and a message.
 */
public class AdError {
}
