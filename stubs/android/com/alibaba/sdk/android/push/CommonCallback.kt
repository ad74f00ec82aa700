// Stand-in for Aliyun Mobile Push's callback interface (the vendor SDK is not served by any
// registry). Written from the app's callers only.
package com.alibaba.sdk.android.push

/** Result of an asynchronous push-service call. */
interface CommonCallback {
    fun onSuccess(response: String?)
    fun onFailed(errorCode: String?, errorMessage: String?)
}
