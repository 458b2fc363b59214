/*
 * Pairs each int array with index constants that name its positions, so
 * LoadingImageView[LoadingImageView_circleCrop] reads 2130968766.
 */
package app.resources.styleable;

public final class StyleableIds {
    public static final int[] LoadingImageView = new int[]{2130968766, 2130969104, 2130969105};
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    public static final int[] SignInButton = new int[]{2130968718, 2130968810, 2130969550};
    /**
     * Blank finals set below to 0 and 1, the first two positions of SignInButton.
     */
    public static final int SignInButton_buttonSize;
    public static final int SignInButton_colorScheme;
    public static final int SignInButton_scopeUris = 2;

    static {
        SignInButton_buttonSize = 0;
        SignInButton_colorScheme = 1;
    }
}
