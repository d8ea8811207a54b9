/*
 * Singleton that reads ML Kit InputImage objects by format. It can wrap an image's backing data in
 * an ObjectWrapper or estimate that data's byte size. Both methods branch on the same four
 * formats: bitmap, NV21 and YV12 byte buffers, and YUV_420_888 media images.
 */
package imageutils;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

public class ImageConverter {
    private static final GmsLogger LOGGER = new GmsLogger("MLKitImageUtils", "");
    /**
     * Created eagerly when the class loads, so getInstance returns the same object without
     * synchronization.
     */
    private static ImageConverter instance = new ImageConverter();

    private ImageConverter() {
    }

    public static ImageConverter getInstance() {
        return instance;
    }

    // Wraps the image's backing data according to its format
    public IObjectWrapper toInputImage(InputImage mediaImage) throws MlKitException {
        int format = mediaImage.getFormat();
        switch (format) {
            case InputImage.IMAGE_FORMAT_BITMAP:
                // checkNotNull throws if a bitmap-format image has no bitmap, so null is not
                // wrapped for this case or for the byte buffer formats.
                return ObjectWrapper.wrap(Preconditions.checkNotNull(mediaImage.getBitmapInternal()));
            case InputImage.IMAGE_FORMAT_NV21:
            case InputImage.IMAGE_FORMAT_YV12:
                return ObjectWrapper.wrap(Preconditions.checkNotNull(mediaImage.getByteBuffer()));
            case InputImage.IMAGE_FORMAT_YUV_420_888:
                return ObjectWrapper.wrap(mediaImage.getMediaImage());
            // Any other format code throws MlKitException (INVALID_ARGUMENT) instead of returning null.
            default:
                throw new MlKitException("Unsupported image format: " + format, MlKitException.INVALID_ARGUMENT);
        }
    }

    public int getFormat(InputImage image) {
        return image.getFormat();
    }

    /**
     * Returns the bitmap's allocation size, the byte buffer's limit, or an estimate for
     * YUV_420_888. Any other format gives 0, whereas toInputImage throws for it.
     */
    public int getByteSize(InputImage image) {
        if (image.getFormat() == InputImage.IMAGE_FORMAT_BITMAP) {
            return Preconditions.checkNotNull(image.getBitmapInternal()).getAllocationByteCount();
        } else if (image.getFormat() == InputImage.IMAGE_FORMAT_NV21 || image.getFormat() == InputImage.IMAGE_FORMAT_YV12) {
            return Preconditions.checkNotNull(image.getByteBuffer()).limit();
        } else {
            // Example: a luma buffer limit of 307200 gives 307200*3/2 = 460800. The multiply runs
            // before the divide, so an odd limit loses only the half byte.
            if (image.getFormat() == InputImage.IMAGE_FORMAT_YUV_420_888) {
                // full-size luma plane plus two quarter-size chroma planes
                return Preconditions.checkNotNull(image.getPlanes())[0].getBuffer().limit() * 3 / 2;
            }
            return 0;
        }
    }
}
