/*
 * MetadataFetchTask listener that hands fetched metadata and its AudioItem to showTrackInfoDialog.
 * On ERROR_BAD_PAGE or ERROR_UNREADABLE it stores the error message in lastBadHtml.
 */
package com.mivorio.dev638744.app785905;

final class Audio303002_AudioResultListener implements MetadataFetchTask.Listener {
	final AudioItem item;
	
    Audio303002_AudioResultListener(Audio303002 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onMetadata(StreamMetadata m) {
		audio.showTrackInfoDialog(item, m);
	}
	
    @Override
    public final void onError(String errorMessage, int errorCode) {
    	switch (errorCode) {
    	// keep the response text for these error codes
    	case MetadataFetchTask.ERROR_BAD_PAGE:
    	case MetadataFetchTask.ERROR_UNREADABLE:
    		audio.lastBadHtml = errorMessage;
    		break;
    	// Other error codes leave lastBadHtml unchanged and show nothing.
    	default:
        	break;
    	}
    }
	
	final Audio303002 audio;
}
