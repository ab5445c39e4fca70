package androidx.media;

import android.support.v4.media.MediaBrowserCompat.MediaItem;

import java.util.ArrayList;
import java.util.List;

/** What a media browser gets from onLoadChildren; Result is built only inside this package. */
public final class LoadedChildren {

	private LoadedChildren() {}

	public static List<MediaItem> of(MediaBrowserServiceCompat service, String parentId) {
		List<List<MediaItem>> sent = new ArrayList<>();
		service.onLoadChildren(parentId, new MediaBrowserServiceCompat.Result<List<MediaItem>>(parentId) {
			@Override
			void onResultSent(List<MediaItem> items) {
				sent.add(items);
			}
		});
		return sent.get(0);
	}
}
