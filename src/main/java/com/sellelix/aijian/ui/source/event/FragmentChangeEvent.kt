/*
 * Event naming a media path and whether to mark it selected or cleared.
 */
package com.sellelix.aijian.ui.source.event

class FragmentChangeEvent(val path: String, val checkContain: Boolean)
