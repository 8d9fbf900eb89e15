// Stand-in for the ImagePicker library's ImageItem, written for this project.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

/** One picked picture: its file path. */
public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There is no equals here, unlike the library's ImageItem, which compares path and time added,
     * so a list finds an item only if it is the same object.
     */
    public String path;

    public ImageItem() {
    }
}
