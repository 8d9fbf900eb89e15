// Stand-in for the ImagePicker library's CropImageView (only its Style), written for this project.
package com.lzy.imagepicker.view;

public final class CropImageView {

    /** Shape of the crop frame. */
    public enum Style {
        RECTANGLE, CIRCLE
    }

    private CropImageView() {
    }
}
