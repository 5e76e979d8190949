/*
 * Callback through which DataUploader reports the outcome of an upload.
 */
package com.sydador.siteanalytics2_0.networking.data_upload

interface DataUploaderResult {
    /**
     * errorCode is null when the failure did not come from an HTTP response.
     */
    fun onError(errorCode: Int? = null, errorMessage: String?)

    fun onSuccess(response: String)
}
