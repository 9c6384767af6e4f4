/*
 * Works out how far to downsample and scale a bitmap so it suits a requested view size and never
 * exceeds the device's largest OpenGL texture. The texture limit is read once, when the class
 * loads, and is shared by computeMaxSampleSize and adjustSampleSize. computeSampleSize picks a
 * sample for FIT_INSIDE or CROP and then passes it through adjustSampleSize, so its result also
 * respects that limit.
 */
package app.imaging;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public abstract class SampleSizeCalculator {
    private static ImageSize maxTextureSize;

    static {
        int[] retval = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, retval, 0);
        int maxTextureSizeInt = retval[0];

        // Any reported value under 2048 is raised to 2048, including the 0 that stays in the array
        // if nothing was written, so the limit is never smaller than 2048x2048.
        if (maxTextureSizeInt < 2048) {
            maxTextureSizeInt = 2048;
        }

        maxTextureSize = new ImageSize(maxTextureSizeInt, maxTextureSizeInt);
    }

    public static int computeSampleSize(ImageSize sourceSize, ImageSize targetSize, ViewScaleType scaleType, boolean powerOfTwo) {
        int sampleSize = 1;
        int srcWidth = sourceSize.getWidth();
        int srcHeight = sourceSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        switch (scaleType) {
            case FIT_INSIDE:
                if (powerOfTwo) {
                    // Halving first makes the loop stop one doubling earlier. Example: 4000x3000
                    // into 500x500 halves to 2000x1500, and the sample goes 1 to 2 to 4, where
                    // 500x375 no longer exceeds the target on either side, giving 4.
                    srcWidth /= 2;
                    srcHeight /= 2;
                    while (srcWidth / sampleSize > targetWidth
                            || srcHeight / sampleSize > targetHeight) {
                        sampleSize *= 2;
                    }
                } else {
                    // The largest ratio makes both sides fit, e.g. max(4000/500, 3000/500) = 8;
                    // integer division rounds down.
                    sampleSize = Math.max(srcWidth / targetWidth, srcHeight / targetHeight);
                }

                break;

            case CROP:
                if (powerOfTwo) {
                    srcWidth /= 2;
                    srcHeight /= 2;
                    // CROP keeps doubling only while both sides still exceed the target, so the
                    // shorter side stays at least target-sized; 4000x3000 into 500x500 also gives
                    // 4.
                    while (srcWidth / sampleSize > targetWidth
                            && srcHeight / sampleSize > targetHeight) {
                        sampleSize *= 2;
                    }
                } else {
                    // The smallest ratio, e.g. min(8, 6) = 6, so the image still covers the target
                    // on both sides.
                    sampleSize = Math.min(srcWidth / targetWidth, srcHeight / targetHeight);
                }

                break;
        }

        // A source smaller than the target gives 0 from integer division; 1 means no downsampling.
        if (sampleSize < 1) {
            sampleSize = 1;
        }

        // The original, unhalved dimensions are checked against the texture limit.
        return adjustSampleSize(sourceSize.getWidth(), sourceSize.getHeight(), sampleSize, powerOfTwo);
    }

    public static float computeScaleFactor(ImageSize sourceSize, ImageSize targetSize, ViewScaleType scaleType, boolean powerOfTwo) {
        int srcWidth = sourceSize.getWidth();
        int srcHeight = sourceSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();
        float widthRatio = (float) srcWidth / targetWidth;
        float heightRatio = (float) srcHeight / targetHeight;
        float factor = 1.0f;

        // The side with the governing ratio stays at target size and the other follows the source
        // aspect. For 4000x3000 into 500x500 the ratios are 8 and 6. FIT_INSIDE sets the height to
        // 3000/8 = 375 and gives a factor of 500/4000 = 0.125. CROP instead sets the width to
        // 4000/6 = 666, a factor of about 0.1665.
        if (scaleType == ViewScaleType.FIT_INSIDE && widthRatio >= heightRatio
                || scaleType == ViewScaleType.CROP && widthRatio < heightRatio) {
            targetHeight = (int) (srcHeight / widthRatio);
        } else {
            targetWidth = (int) (srcWidth / heightRatio);
        }

        // Without powerOfTwo the factor applies only when both sides shrink, so a smaller source
        // stays at 1.0. With powerOfTwo, any change to both sides is used, including enlargement.
        if (!powerOfTwo && targetWidth < srcWidth && targetHeight < srcHeight
                || powerOfTwo && targetWidth != srcWidth && targetHeight != srcHeight) {
            factor = targetWidth / (float) srcWidth;
        }

        return factor;
    }

    public static int computeMaxSampleSize(ImageSize sourceSize) {
        int srcWidth = sourceSize.getWidth();
        int srcHeight = sourceSize.getHeight();
        int targetWidth = maxTextureSize.getWidth();
        int targetHeight = maxTextureSize.getHeight();
        // Ceiling keeps the decoded size at or under the limit. For example, 5000x1000 against
        // 2048 gives ceil(2.44) = 3 and 1, so 3.
        int widthSampleSize = (int) Math.ceil((float) srcWidth / targetWidth);
        int heightSampleSize = (int) Math.ceil((float) srcHeight / targetHeight);
        int sampleSize = Math.max(widthSampleSize, heightSampleSize);

        return sampleSize;
    }

    private static int adjustSampleSize(int bitmapWidth, int bitmapHeight, int sampleSize, boolean powerOfTwo) {
        int targetWidth = maxTextureSize.getWidth();
        int targetHeight = maxTextureSize.getHeight();

        // Grows the sample until the decoded size fits the texture limit, doubling for
        // power-of-two and otherwise stepping by one. A 5000-wide image from sample 1 with a 2048
        // limit ends at 4 when doubling (2500 is still too wide) or at 3 when stepping (1666).
        while (bitmapWidth / sampleSize > targetWidth ||
                bitmapHeight / sampleSize > targetHeight) {
            if (powerOfTwo) {
                sampleSize *= 2;
            } else {
                sampleSize += 1;
            }
        }

        return sampleSize;
    }

    public static ImageSize getTargetSize(ImageAware resizeOptions, ImageSize originalSize) {
        int targetWidth;
        int targetHeight;
        int width = resizeOptions.getWidth();

        // A non-positive view width or height falls back to the source size for that side only.
        if (width > 0) {
            targetWidth = width;
        } else {
            targetWidth = originalSize.getWidth();
        }

        int height = resizeOptions.getHeight();

        if (height > 0) {
            targetHeight = height;
        } else {
            targetHeight = originalSize.getHeight();
        }

        return new ImageSize(targetWidth, targetHeight);
    }
}
