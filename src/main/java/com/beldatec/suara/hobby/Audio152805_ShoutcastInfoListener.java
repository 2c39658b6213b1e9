/*
 * Receives a Shoutcast lookup outcome for one item on behalf of Audio152805. A result is shown
 * with the item captured at construction, and an error is never shown to the user.
 */
package com.beldatec.suara.hobby;

final class Audio152805_ShoutcastInfoListener implements RemoteInfoTask2.ResultListener {
	final Audio152805 owner;
	final AudioItem item;

	Audio152805_ShoutcastInfoListener(Audio152805 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		// The item comes from construction, not from the result, so the info is shown against the
		// item the lookup was started for.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML on the owner; other errors are
		// dropped.
		if(statusCode == -3
		|| statusCode == -1) {
			owner.lastBadHtml = html;
		} // endif
	} // end onError
}
