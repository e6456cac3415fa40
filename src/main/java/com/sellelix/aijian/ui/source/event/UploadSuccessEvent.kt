/*
 * Event type holding one mutable string, given at construction or defaulted.
 */
package com.sellelix.aijian.ui.source.event

class UploadSuccessEvent(var sss: String = "a")
