/*
 * Callbacks for a page load: a PageResult, or html and a code.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

public final class PageLoader
{
	public interface Listener
	{
		void onLoaded(PageResult result);

		void onError(String html, int code);
	}
}
