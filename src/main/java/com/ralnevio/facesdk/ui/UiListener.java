/*
 * Base callback contract for the host activity; onUiAction reports a click on a fragment's main
 * target.
 */
package com.ralnevio.facesdk.ui;

interface UiListener {
    void onUiAction();
}
