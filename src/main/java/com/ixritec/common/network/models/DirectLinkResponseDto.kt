/*
 * Server answer carrying a single url, which is null when absent.
 */
package com.ixritec.common.network.models

import com.ixritec.common.network.models.base.BaseResponse

data class DirectLinkResponseDto(
    var url: String? = null,
) : BaseResponse()
