/*
 * Callbacks through which the picker reports status codes and upload results.
 */
package com.evraren.internal;

public interface SelvasPickerListener {
    void onStatusChanged(int status);
    void onUpload(int result, String imageUrl);
}
