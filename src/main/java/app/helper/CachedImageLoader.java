package app.helper;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * This is a singleton Image loading class based on UniversalLoader image loader.
 *
 */
public class CachedImageLoader extends ImageLoader {

    private static volatile CachedImageLoader instance;

    /**
     * Returns the shared instance of this image loader.
     *
     */
    public static CachedImageLoader getInstance() {
        if (instance == null) {
            // The lock is the ImageLoader class object, which is shared with any other code
            // synchronizing on it.
            synchronized (ImageLoader.class) {
                /*
                 * It is a classic DCL (double checked locking) lazy singleton object
                 * initialization technique. The variable instance
                 * should be volatile to ensure it is multi thread safe.
                 */
                if (instance == null) {
                    instance = new CachedImageLoader();
                }
            }
        }
        return instance;
    }

}
