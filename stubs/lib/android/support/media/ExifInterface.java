// Stand-in for the support library's exifinterface (android.support.media.ExifInterface, not served here), which subsampling-scale-image-view reads a photo's orientation with: the platform's reader.
package android.support.media;

import java.io.IOException;

public class ExifInterface extends android.media.ExifInterface {
    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
