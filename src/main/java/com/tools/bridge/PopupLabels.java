/*
 * Public, non-final fields hold English defaults, so other code can replace the texts at run time.
 */
package com.tools.bridge;

/** Texts of the photo picker's buttons. */
public class PopupLabels {
	public static String takePhotoText = "Take Photo";
	public static String pickPhotoText = "Choose from Gallery";
	public static String cancelText = "Cancel";
}
