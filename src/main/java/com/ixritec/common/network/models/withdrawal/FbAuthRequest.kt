/*
 * Wraps one FbAuthCredentials object under a single credentials field.
 */
package com.ixritec.common.network.models.withdrawal

data class FbAuthRequest(val credentials: FbAuthCredentials)
