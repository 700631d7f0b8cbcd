package com.ixdalio.rx.tangrammodule.model

/** One tappable item of a home card (format: /work/notes/tangram-format.md). */
class BusinessModel(
    val action: String = "",
    val title: String? = null,
    val imageUrl: String? = null,
    val business: Business = Business()
) {
    class Business(val data: String? = null, val adsId: String? = null)
}
