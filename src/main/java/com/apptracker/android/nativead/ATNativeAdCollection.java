/*
 * Holds a list of native ads and records an impression on each one, in list order. It also offers
 * a static character-mask helper and two string helpers that return their input unchanged.
 */
package com.apptracker.android.nativead;

import java.util.List;

public class ATNativeAdCollection {

	public static String unmask(String str){
        int n = str.length();
        char[] arr = new char[n];

        // Walks from the last index backwards, alternating keys: 0x21 for the last character, 0x37
        // for the one before, and so on. For length 3, indices 2, 1 and 0 use 0x21, 0x37 and 0x21.
        while (--n >=0) {
            arr[n] = (char) (str.charAt(n) ^ 0x21);
            if (--n >=0) {
                arr[n] = (char) (str.charAt(n) ^ 0x37);
            }else{
                break;
            }
        }

        return new String(arr);
    } 
	
	// hidden strings are kept as they are given
	public static String decodeString(String str) {
		return str;
	}

	public static String decode(String str) {
		return str;
	}

	List<ATNativeAd> ads;
	public List<ATNativeAd> getAds() {
		return ads;
	}
	public void setAds(List<ATNativeAd> ads) {
		this.ads = ads;
	}
	
	public void doAllImpressions(){
		// setAds must run before this, because the loop reads the ads field directly.
		for(ATNativeAd ad: ads){
			ad.doImpression();
		}
	}
	
}
