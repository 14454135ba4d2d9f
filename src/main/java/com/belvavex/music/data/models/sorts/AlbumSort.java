/*
 * Album sort orders; NAME is the only one defined.
 */
package com.belvavex.music.data.models.sorts;

public enum AlbumSort {
    NAME
}
