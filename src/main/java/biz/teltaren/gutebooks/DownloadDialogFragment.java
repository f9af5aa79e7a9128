package biz.teltaren.gutebooks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import biz.teltaren.catalogbase.support.Log;

import app.catalog.model.BookApp;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.GuideReference;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.epub.EpubReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A progress dialog that starts the book download as soon as the dialog is built.
 */
public class DownloadDialogFragment extends DialogFragment {

	private Edition edition;
	private ProgressBar progressBar;
	private DownloadTask downloadTask;
	private String readId;

	/** A dialog fragment showing a progress bar while a book is downloaded */
	public DownloadDialogFragment() {
		super();
		// Kept over a restart of its activity, such as a rotation, so its book and its running
		// download stay.
		setRetainInstance(true);
	}

	private File getDownloadDirectory() {
		final Context c = BookApp.getInstance();

		// A saved download directory is used only if it exists and is a directory. Otherwise app
		// files storage is used.
		String downloadPath = PreferenceManager.getDefaultSharedPreferences(c).getString("downloaddir", null);
		if (downloadPath != null) {
			File dl = new File(downloadPath);
			if (dl.exists() && dl.isDirectory()) {
				return dl;
			}
		}

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// SD card not mounted
			return c.getFilesDir();
		} else {
			return c.getExternalFilesDir(null);
		}
	}

	private void onCancelClicked(DialogInterface dialog, int id) {
		// cancel(false) does not interrupt. The read loop checks isCancelled between reads.
		downloadTask.cancel(false);
		dismiss();		
	}

	private class DownloadTask extends AsyncTask<String, Integer, File> {
		@Override
		protected File doInBackground(String... bookUrl) {
			long existingFileLength = 0;

			// Construct output file

			Uri downloadUri = Uri.parse(bookUrl[0]);
			Log.debug("GuteBooks", "Preparing to download " + downloadUri.toString());
			File downloadDir = getDownloadDirectory();
			if (downloadDir == null) {
				Log.error("GuteBooks", "Unable to get storage directory");
				return null;
			}
			// Named after the URL's last path segment, so a repeated download of the same URL
			// resumes into the same file.
			File outputFile = new File(downloadDir, downloadUri.getLastPathSegment());
			if (outputFile.exists()) {
				// Attempt to resume download
				Log.error("GuteBooks", "File " + outputFile.getAbsolutePath() + " exists.  Attempting to resume download.");
				existingFileLength = outputFile.length();
			}

			// Begin the download
			try {
				URL url = new URL(bookUrl[0]);
				HttpURLConnection connect = (HttpURLConnection) url.openConnection();
				FileOutputStream output;
				if (existingFileLength > 0) {
					// Requests only the missing bytes and appends them. For example, 1000 bytes on
					// disk sends "bytes=1000-".
					// A range refused as past the end (416, the file on disk is already whole) is
					// asked for again without it, and a whole book sent instead replaces the file.
					connect.setRequestProperty("Range", "bytes=" + existingFileLength + "-");
					if (connect.getResponseCode() == 416) {
						connect = (HttpURLConnection) url.openConnection();
					}
					if (connect.getResponseCode() == HttpURLConnection.HTTP_OK) {
						existingFileLength = 0;
					}
					output = new FileOutputStream(outputFile, existingFileLength > 0);
				} else {
					output = new FileOutputStream(outputFile);
				}

				InputStream input;
				try {
					input = new BufferedInputStream(connect.getInputStream());
				} catch (IOException e) {
					Log.error("GuteBooks", "Error " + connect.getResponseCode() + " downloading " +
							url.toString() + ": " + connect.getResponseMessage());
					return null;
				}			
				// Bytes already on disk plus the reported response length, e.g. 1000 + 3000 =
				// 4000.
				long totalLength = existingFileLength + connect.getContentLength();
				byte[] data = new byte[4096];
				int count;
				int countSinceProgressUpdate = 0;
				// One thirtieth of the total, e.g. 4000 / 30 = 133 bytes between updates.
				int progressUpdateInterval = (int) totalLength / 30;

				while ((count = input.read(data)) > 0 && !isCancelled()) {
					output.write(data, 0, count);
					existingFileLength += count;
					countSinceProgressUpdate += count;
					// Only update progress every 1/30 of total book size, so it's roughly 30 updates
					if (totalLength > 0 && countSinceProgressUpdate >= progressUpdateInterval) {
						// Percent of the whole file including the resumed part, e.g. 2000 * 100 /
						// 4000 = 50.
						publishProgress((int) (existingFileLength * 100 / totalLength));
						countSinceProgressUpdate = 0;
					}
				}

				output.close();
			} catch (Exception e){
				Log.error("GuteBooks", "Could not download file: " + downloadUri.toString() + ": " + e.toString());
				return null;
			}
			// A cancelled task deletes its partial file. AsyncTask then calls onCancelled, not
			// onPostExecute.
			if (isCancelled()) {
				if (!outputFile.delete()) {
					Log.error("GuteBooks", "Error deleting file " + outputFile);
				}
				outputFile = null;
			} else {
				// Grab the first chapter
				// An IOException here is only logged, and the downloaded file is still returned.
				try (FileInputStream input = new FileInputStream(outputFile)) {
					Book epubBook = new EpubReader().readEpub(input);
					String firstFilename = null;
					for (GuideReference ref : epubBook.getGuide().getReferences()) {
						if (GuideReference.TEXT.equals(ref.getType())) {
							firstFilename = ref.getResourceId();
							break;
						}
					}
					if (firstFilename != null) {
						Spine refs = epubBook.getSpine();
						for (int i = 0; i < refs.size(); i++) {
							if (firstFilename.equals(refs.getResource(i).getId())) {
								Edition e = DownloadDialogFragment.this.edition;
								e.setProgress(i, 0);
								break;
							}
						}
						
					}
				} catch (IOException e) {
					Log.exception("Unexpected exception", e);
				}
			}

			return outputFile;
		}

		@Override
		protected void onPostExecute(File f) {
			if (f != null) {
				String result = Uri.fromFile(f).toString();
				edition.addDownload(readId, result);
				edition.setVolume(readId);
				FragmentActivity context = getActivity();
				if (context instanceof ReaderActivity) {
					ReaderActivity ctx = (ReaderActivity) context;
					ctx.loadBook();
				}
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("biz.teltaren.librivox.DOWNLOAD_NOTIFICATION"));
			} else {
				Toast.makeText(BookApp.getInstance(), R.string.download_failed, Toast.LENGTH_LONG).show();
			}
			Dialog d = getDialog();
			// Dismissed only while the dialog is still showing.
			if (d != null && d.isShowing()) {
				dismissAllowingStateLoss();
			}
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The first progress update switches the bar out of indeterminate mode.
			progressBar.setIndeterminate(false);
			progressBar.setProgress(progress[0]);
		}
	}

	public DownloadDialogFragment setBook(Edition edition) {
		this.edition = edition;
		readId = edition.getReadId();
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {

		// Show title and indeterminate progress bar
		// A dialog built again after a restart keeps its running download.
		if (downloadTask == null) {
			downloadTask = new DownloadTask();
			// setBook must be called first, because readId comes from it.
			downloadTask.execute(Edition.buildEpubUrl(readId));
		}
		progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(true);

		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.downloading)
		.setNegativeButton(android.R.string.cancel, (dialog, id) -> onCancelClicked(dialog, id))
		.setView(progressBar)
		.create();
	}

}
