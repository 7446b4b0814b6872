// Stand-in for com.android.support:exifinterface (not in the build; SubsamplingScaleImageView reads a file's orientation with it): the framework's ExifInterface.
package android.support.media;

import java.io.IOException;

public class ExifInterface extends android.media.ExifInterface {
    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
