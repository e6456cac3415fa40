/*
 * Event carrying the album item a user tapped and AlbumSortFragment accepted.
 */
package com.sellelix.aijian.ui.source.event

import com.sellelix.aijian.util.QueryProcessor

class AddFragmentEvent(val multiModel: QueryProcessor.MultiModel)
