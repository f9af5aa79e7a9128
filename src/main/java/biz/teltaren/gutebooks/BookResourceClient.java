package biz.teltaren.gutebooks;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import biz.teltaren.catalogbase.support.Log;

import org.json.JSONObject;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

class BookResourceClient extends WebViewClient {

	private final Book book;
	/**
	 * Both values stay zero until setSavedPosition is called, and onPageFinished reads them.
	 */
	private long savedSeconds = 0;
	private long savedPosition = 0;
	
	BookResourceClient(Book book) {
		this.book = book;
	}

	void setSavedPosition(long seconds, long position) {
		savedSeconds = seconds;
		savedPosition = position;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		List<SpineReference> sections = book.getSpine().getSpineReferences();
		String[] sectionList = new String[sections.size()];
		for (int i = 0; i < sections.size(); i++) {
			// Quoting and escaping each entry makes Arrays.deepToString produce a JavaScript array
			// literal, e.g. ["a", "b"], whatever quotes or line breaks a name holds.
			sectionList[i] = JSONObject.quote(sections.get(i).getResource().getHref());
		}
		// After setSections runs, the view is cast to BookWebView, so attaching this client to any
		// other WebView throws a ClassCastException.
		view.loadUrl("javascript:setSections(" + Arrays.deepToString(sectionList) + ")");
		((BookWebView) view).loadSection(savedSeconds, savedPosition);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
    public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
		// The request form hands off to the string form, so both entry points share one lookup.
		return shouldInterceptRequest(view, request.getUrl().toString());
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String path) {
		if (path.startsWith("http://book/")) {
			path = path.replaceFirst("http://book/", "");
		}

		if (path.startsWith("android_asset_")) {
			// Load local asset
			String localPath = path.replaceFirst("android_asset_", "");

			InputStream is = null;
			try {
				is = view.getContext().getAssets().open(localPath);
			} catch (IOException e) {
				Log.errorWithException("GuteBooks", "IO Error loading local asset " + localPath, e);
				return null;
			}
			WebResourceResponse resource = new WebResourceResponse("", "", is);
			return resource;
		} else {
			// Load file from EPUB file
			Resource res = book.getResources().getByHref(path);
			
			if (res != null) {
				try {
					MediaType mime = res.getMediaType();
					// Stays empty when the resource has no media type.
					String mimeType = "";
					if (mime != null) {
						mimeType = mime.getName();
					}
					String encoding = res.getInputEncoding();
					InputStream is = res.getInputStream();
					return new WebResourceResponse(mimeType, encoding, is);
				} catch (IOException e) {
					Log.exception("Unexpected exception", e);
				}
			}
		}
		// Reached when no resource has that href or reading it failed; returning null lets the
		// WebView fall back to its own loading.
		Log.debug("GuteBooks", "Unable to locate resource " + path);
		return null;
	}
	
}
