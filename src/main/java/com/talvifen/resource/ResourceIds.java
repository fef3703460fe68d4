/*
 * Holds styleable attribute id arrays, each with index constants that name positions in that
 * array.
 */
package com.talvifen.resource;

public final class ResourceIds {
	public static final class Styleable {
		public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
		public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
		
		public static final int CustomAbsSpinner_entries = 0;
		
		public static final int EcoGallery_animationDuration = 1;
		public static final int EcoGallery_gravity = 0;
        public static final int EcoGallery_spacing = 3;
        public static final int EcoGallery_unselectedAlpha = 2;
		
		public static final int RoundPercentImage_border_color = 1;
        public static final int RoundPercentImage_border_thickness = 0;
		
		/**
		 * Each index constant is a position in its matching array. For example, EcoGallery_spacing
		 * = 3 selects the fourth entry, 0x7f010008.
		 */
		public static final int[] ButtonBarContainerTheme = { 0x7f010002, 0x7f010003 };
		public static final int[] CustomAbsSpinner = { 0x7f010004 };
		public static final int[] EcoGallery = { 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008 };
		public static final int[] RoundPercentImage = { 0x7f010009, 0x7f01000a };
	}
}
