// Stand-in for the ad service's banner size: only the size that the console asks for.
package com.google.android.gms.ads;

public class AdSize {

    /**
     * BANNER carries no width or height here, unlike the Mobile Ads SDK, where it is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize();
}
