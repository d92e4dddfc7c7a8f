/*
 * Callback that receives a permission request's code, the requested permissions and their matching
 * grant results.
 */
package com.rendatro.sdk.base.callback;

public interface PermissionsCallBack {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
