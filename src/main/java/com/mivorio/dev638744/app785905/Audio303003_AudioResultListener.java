/*
 * Listener that stores the page for two metadata error codes and passes successful metadata with
 * its item to showTrackInfo.
 */
package com.mivorio.dev638744.app785905;

final class Audio303003_AudioResultListener
		implements MetadataFetchTask.Listener
{
	final Audio303003 owner;
	final AudioItem item;

	Audio303003_AudioResultListener(Audio303003 audioActivity, AudioItem audioItem)
	{
		owner = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onError(String badhtml, int error)
	{
		// Only ERROR_BAD_PAGE and ERROR_UNREADABLE keep the page text in lastBadHtml; any other
		// error code is ignored.
		switch (error) {
			case MetadataFetchTask.ERROR_BAD_PAGE:
			case MetadataFetchTask.ERROR_UNREADABLE:
				owner.lastBadHtml = badhtml;
			default:
				break;
		}
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
}
