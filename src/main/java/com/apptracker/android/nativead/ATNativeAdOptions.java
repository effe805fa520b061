/*
 * Carries native-ad request options: a sid, a width and height that both default to 120, and a
 * media type that defaults to the image constant. It also has its own XOR mask helper and a decode
 * helper that returns its input unchanged.
 */
package com.apptracker.android.nativead;

public class ATNativeAdOptions {

	/*Media Types:
	 *Image
	 *Video
	 *
	 */
	
	public static final String MEDIA_TYPE_IMAGE = "Image";
	public static final String MEDIA_TYPE_VIDEO = "Video";
	
	public static String unmask(String str){
        int n = str.length();
        char[] arr = new char[n];

        // This is the same backward alternating XOR as in ATNativeAdCollection, with 0x67 on the
        // last index and 0x7b on the one before. A string of length 3 uses 0x67, 0x7b and 0x67 for
        // indices 2, 1 and 0. A string of length 2 uses 0x67 for index 1 and 0x7b for index 0.
        while (--n >=0) {
            arr[n] = (char) (str.charAt(n) ^ 0x67);
            if (--n >=0) {
                arr[n] = (char) (str.charAt(n) ^ 0x7b);
            }else{
                break;
            }
        }

        return new String(arr);
    } 
	
	// hidden strings are kept as they are given
	public static String decode(String str) {
		return str;
	}

	String sid;
	int width = 120;
	int height = 120;	
	String type = MEDIA_TYPE_IMAGE;
	
	public int getHeight() {
		return height;
	}
	public String getSid() {
		return sid;
	}
	public String getType() {
		return type;
	}
	public int getWidth() {
		return width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
}
