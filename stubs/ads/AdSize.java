// Stand-in for the ad service's AdSize: the ad service is not rebuilt here. It holds only what
// BackkeyUtils.getAdSize calls: a banner size for a given width in dp.
package ads;

import android.content.Context;

public class AdSize {
    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /** A banner size as wide as asked. */
    public static AdSize getBannerSizeForWidth(Context context, int width) {
        return new AdSize(width);
    }

    public int getWidth() {
        return width;
    }
}
