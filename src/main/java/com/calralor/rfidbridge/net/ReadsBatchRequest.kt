/*
 * Wraps a list of ReadItem values as one batch body.
 */
package com.calralor.rfidbridge.net

data class ReadsBatchRequest(val reads: List<ReadItem>)
