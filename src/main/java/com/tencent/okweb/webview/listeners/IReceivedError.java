/*
 * Receives a page load error with its code, description and url.
 */
package com.tencent.okweb.webview.listeners;

public interface IReceivedError {
    void onReceivedErr(int errorCode, String description, String failingUrl);
}
