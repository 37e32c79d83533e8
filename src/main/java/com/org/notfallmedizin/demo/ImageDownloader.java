/*
 * Checks at construction whether the installed app version code differs from the one stored after
 * the last successful download, and if so asks the user to fetch data, optionally letting them
 * choose internal or external storage. The fetch runs in two stages through the inner Downloader.
 * First a text index is read from FILE_SOURCE with the stored version appended. Then every listed
 * file is saved under an images folder in the chosen directory. Each Downloader does its network
 * work on a new thread and reports through a Handler built on the constructing thread, which
 * drives a progress dialog and passes a final message to the caller's Handler. A successful run
 * stores the current version, so the prompt is not offered again until the version code changes.
 */
package com.org.notfallmedizin.demo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ImageDownloader {
	/**
	 * The query ends with version=, so the version number is appended directly; version 3 produces
	 * a query ending in version=3.
	 */
	public static String FILE_SOURCE = "https://data.sample-host.example/list.php?version=";
	Context context;
	/**
	 * These values equal the item indexes of the storage choice dialog (0 internal, 1 external),
	 * so the clicked index is passed straight through as the mode.
	 */
	static int MODE_INTERNAL = 0;
	static int MODE_EXTERNAL = 1;
	/**
	 * Stays 0 if the package lookup fails, in which case it is compared against a stored default
	 * that is also 0.
	 */
	int currentVersion = 0;

	public ImageDownloader(Context c) {
		this.context = c;

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		// Is 0 when nothing has been downloaded yet; it is declared final so the click listeners
		// can capture it and send it as the version parameter.
		final int dlVersion = p.getInt("versionDownload", 0);
		try {
			currentVersion = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// offer the download whenever the installed version differs from the last downloaded one
		if (currentVersion != dlVersion) {
			AlertDialog.Builder b = new AlertDialog.Builder(c);
			b.setCancelable(true);
			b.setTitle(R.string.downloadQuestionTitle);
			b.setMessage(R.string.downloadQuestionMessage);
			b.setNegativeButton(R.string.abort,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			b.setPositiveButton(R.string.downloadNow,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

							// Build.VERSION.SDK is a string; if parsing it fails, api stays 0 and
							// the internal-storage path is taken.
							int api = 0;
							try {
								api = Integer.valueOf(Build.VERSION.SDK);
							} catch (Throwable t) {
							}

							// The storage choice is offered only from Froyo on, where
							// getExternalFilesDir exists, and only while external storage is
							// mounted; otherwise the download goes straight to internal storage.
							if (api >= Build.VERSION_CODES.FROYO && Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								AlertDialog.Builder b = new AlertDialog.Builder(
										context);
								b.setCancelable(true);
								b.setTitle(R.string.downloadQuestionTitle);
								b.setItems(
										new CharSequence[] {
												context.getString(R.string.internalStorage),
												context.getString(R.string.externalStorage) },
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();

												SharedPreferences p = PreferenceManager
														.getDefaultSharedPreferences(context);

												SharedPreferences.Editor e = p
														.edit();
												// The chosen index is persisted as downloadStorage
												// before the download starts.
												e.putInt("downloadStorage",
														which);
												e.commit();

												downloadData(dlVersion, which);
											}
										});
								b.show();
							} else {
								downloadData(dlVersion, MODE_INTERNAL);
							}

						}
					});
			b.show();
		}
	}

	/**
	 * Stage one fetches the index text. Its handler either finishes at once when the reply is ok,
	 * or parses a reply made of a total size line followed by pairs of URL and file name lines,
	 * then starts stage two.
	 */
	public void downloadData(int version, final int mode) {
		// downloadHandler
		Downloader d = new Downloader(context, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String data = ((Downloader) msg.obj).getText();
				if (data.equals("ok")) {
					downloadOk();
				} else {
					// For a three-line reply of 2048, u1 and n1, both arrays get length 1 and the
					// loop runs only for i = 0, pairing URL u1 with dir/images/n1. A reply of
					// fewer than two lines, including the empty text left by a failed fetch, shows
					// the error toast instead.
					String filesTemp[] = data.split("\n");
					if (filesTemp.length >= 2) {
						String[] local = new String[filesTemp.length / 2];
						String[] files = new String[filesTemp.length / 2];
						for (int i = 0; i < filesTemp.length - 2; i += 2) {
							File dir = context.getFilesDir();
							if (mode == MODE_EXTERNAL) {
								dir = context.getExternalFilesDir(null);
							}
							File imagesDir = new File(dir, "images");
							// Any file name whose canonical path leaves the images folder, such as
							// ../x, stops the whole download before anything is fetched.
							if (!isInsideDir(imagesDir, new File(imagesDir,
									filesTemp[i + 2]))) {
								Toast.makeText(context, R.string.downloadError,
										Toast.LENGTH_SHORT).show();
								return;
							}
							local[i / 2] = dir
									+ "/images/" + filesTemp[i + 2];
							files[i / 2] = filesTemp[i + 1];
						}
	
						// Stage two reports no space left, a file marked as failed, or success;
						// only success records the version through downloadOk. The dialog message
						// shows the reply's first line formatted as a size.
						Downloader d = new Downloader(context, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								Downloader dh = ((Downloader) msg.obj);
								if (msg.what == Downloader.NO_SPACE_LEFT) {
									Toast.makeText(context,
											R.string.noSpaceLeft,
											Toast.LENGTH_LONG).show();
								} else if (dh.hasErrors()) {
									Toast.makeText(context,
											R.string.downloadError,
											Toast.LENGTH_LONG).show();
								} else {
									downloadOk();
								}
							}
						}, context.getString(R.string.downloadingTitle),
								context.getString(R.string.downloadingMessage)
										+ "\n(" + formatSize(filesTemp[0]) + ")");
						d.downloadFile(files, local);
					} else {
						Toast.makeText(context, R.string.downloadError,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, context.getString(R.string.downloadingTitle),
				context.getString(R.string.downloadingMessage));

		d.downloadText(FILE_SOURCE + version);
	}

	/**
	 * Appending the separator makes the prefix test match whole path components, so a sibling such
	 * as images2/a does not count as inside images. A canonical path that cannot be resolved
	 * counts as outside.
	 */
	private static boolean isInsideDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Divides by 1024 while the value is above 1024, then rounds to one decimal. For example,
	 * 1536000 becomes 1500, then about 1.46, with i at 2, giving 1.5 MB. Exactly 1024 stays 1024.0
	 * B, sizes beyond the GB step get the unit ?, and non-numeric input returns ? alone.
	 */
	public String formatSize(String s) {
		try {
			float size = Integer.parseInt(s);
			int i = 0;

			while (size > 1024) {
				size /= 1024;
				i++;
			}

			String unit = "?";
			if (i == 0) {
				unit = "B";
			} else if (i == 1) {
				unit = "KB";
			} else if (i == 2) {
				unit = "MB";
			} else if (i == 3) {
				unit = "GB";
			}

			return (Math.round(size * 10) / 10.0f) + " " + unit;
		} catch (Exception e) {
		}
		return "?";
	}

	/**
	 * The stored versionDownload is what the constructor compares against to decide whether to
	 * prompt.
	 */
	public void downloadOk() {
		Toast.makeText(context, R.string.downloadSucceed, Toast.LENGTH_LONG)
				.show();

		SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		e.putInt("versionDownload", currentVersion);
		e.commit();
	}

	/**
	 * Each instance keeps the result of its last download and is handed to the caller's Handler as
	 * msg.obj, so getters such as getText or hasErrors are read inside that callback.
	 */
	public class Downloader {
		private ProgressDialog dialog;
		private String dialogTitle, dialogMessage;
		private Context context;
		private Handler PublicHandler;
		private int fileCount;
		private String[] fileList;
		private Bitmap image;

		private String text = "";
		private static final int PROGRESS = 1;
		private static final int NO_SPACE_LEFT = 2;

		/**
		 * Built with the no-argument Handler constructor, it runs on the thread that created the
		 * Downloader, so background threads post here. PROGRESS steps the bar; any other what is
		 * copied into a new message for PublicHandler and closes the dialog, so it has to be the
		 * last message sent.
		 */
		private Handler DownloadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == PROGRESS) {
						dialog.incrementProgressBy(1);
					} else {
						Message m = new Message();
						m.obj = Downloader.this;
						m.what = msg.what;
						PublicHandler.sendMessage(m);
						dialog.cancel();
					}
				} catch (Exception e) {
				}
			}
		};

		public Downloader(Context c, Handler h, String title, String message) {
			this.context = c;
			this.PublicHandler = h;
			this.dialogTitle = title;
			this.dialogMessage = message;
		}

		/**
		 * Leaves the dialog title and message null unless setText is called before a download,
		 * because showDialog reads them when the download starts.
		 */
		public Downloader(Context c, Handler h) {
			this.context = c;
			this.PublicHandler = h;
		}

		private void showDialog(boolean progress) {
			dialog = new ProgressDialog(context);
			dialog.setTitle(dialogTitle);
			dialog.setMessage(dialogMessage);
			dialog.setCancelable(false);
			if (progress)
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.show();
		}

		/**
		 * A failed file leaves an empty string in its slot, so any empty entry marks the batch as
		 * failed.
		 */
		public boolean hasErrors() {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].equals("")) {
					return true;
				}
			}
			return false;
		}

		public void setText(String title, String message) {
			this.dialogTitle = title;
			this.dialogMessage = message;
		}

		public String[] getFiles() {
			return fileList;
		}

		public int getRealFileCount() {
			return fileCount;
		}

		public Bitmap getImage() {
			return image;
		}

		public String getText() {
			return text;
		}

		public String encode(String s) {
			try {
				s = URLEncoder.encode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			return s;
		}

		public void downloadImage(final String fileUrl) {
			showDialog(false);
			new Thread() {
				public void run() {
					URL myFileUrl = null;
					image = null;
					try {
						myFileUrl = new URL(fileUrl);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					try {
						HttpURLConnection conn = (HttpURLConnection) myFileUrl
								.openConnection();
						conn.setDoInput(true);
						conn.connect();
						InputStream is = conn.getInputStream();
						image = BitmapFactory.decodeStream(is);
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					DownloadHandler.sendEmptyMessage(0);
				}
			}.start();
		}

		/**
		 * Decodes the whole stream as UTF-8 in 1024-char chunks and closes it even if reading
		 * fails; a null stream yields an empty string.
		 */
		private String StreamToString(InputStream is) throws IOException {
			String s = "";
			if (is != null) {
				Writer writer = new StringWriter();

				char[] buffer = new char[1024];
				try {
					Reader reader = new BufferedReader(new InputStreamReader(
							is, "UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} finally {
					is.close();
				}
				s = writer.toString();
			}
			return s;
		}

		/**
		 * Copies the response body to fileName in 1024-byte chunks and closes both streams in
		 * finally blocks; the parent directory must already exist.
		 */
		private void DownloadFromUrl(String strUrl, String fileName)
				throws IOException {
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			try {
				File file = new File(fileName);

				OutputStream outStream = new FileOutputStream(file);
				try {
					byte[] buf = new byte[1024];
					int len;
					while ((len = is.read(buf)) > 0) {
						outStream.write(buf, 0, len);
					}
				} finally {
					outStream.close();
				}
			} finally {
				is.close();
			}
		}

		/**
		 * When the two arrays differ in length, this shows no dialog and sends no message.
		 * Otherwise each slot of fileList gets the output path on success or an empty string on
		 * failure, and the bar's maximum is the file count.
		 */
		public void downloadFile(final String[] files, final String[] filesOut) {
			fileList = null;
			fileCount = 0;
			if (files.length == filesOut.length) {
				fileList = new String[files.length];
				fileCount = files.length;
				showDialog(true);
				dialog.setMax(files.length);
				new Thread() {
					public void run() {
						text = "";

						for (int i = 0; i < files.length; i++) {
							String f = files[i];
							String out = filesOut[i];
							URL myFileUrl = null;
							try {
								myFileUrl = new URL(f);
							} catch (MalformedURLException e) {
								Log.d("exception",
										"while generating new URL(" + f + ")");
								Log.d("exception", f + " " + e.toString());
								fileList[i] = "";
								// A malformed URL marks the file as failed and moves on without a
								// progress step.
								continue;
							}
							// Each file gets up to three attempts; a failure on the third ends the
							// whole batch with a completion message.
							for (int j = 0; j < 3; j++) {
								try {
									HttpURLConnection conn = (HttpURLConnection) myFileUrl
											.openConnection();
									conn.connect();
									// Opening and closing the stream first makes an unreachable
									// URL fail before any directory or file is created.
									conn.getInputStream().close();

									// Rebuilds the parent path by joining all but the last
									// slash-separated part. For example, /data/files/images/a.png
									// splits into an empty first part, data, files, images and
									// a.png, giving /data/files/images with its leading slash
									// kept.
									String[] outSplit = out.split("/");
									String outDir = "";
									for (int k = 0; k < outSplit.length - 1; k++) {
										if (k != 0)
											outDir += "/";
										outDir += outSplit[k];
									}
									File outDirFile = new File(outDir);
									outDirFile.mkdirs();

									DownloadFromUrl(f, out);
									fileList[i] = out;
								} catch (IOException e) {
									Log.d("exception IOException - try " + j,
											out + " " + e.toString());
									fileList[i] = "";
									// Running out of storage is detected from the exception text
									// and reported as NO_SPACE_LEFT instead of the generic
									// completion message.
									if (e.toString().contains("No space left")) {
										DownloadHandler
												.sendEmptyMessage(NO_SPACE_LEFT);
										return;
									} else if (j == 2) {
										DownloadHandler.sendEmptyMessage(0);
										return;
									} else {
										continue;
									}
								}
								// Reached only after a successful save, and ends the retry loop.
								break;
							}
							DownloadHandler.sendEmptyMessage(PROGRESS);
						}
						// Sent after the last PROGRESS step, so the dialog closes and the caller
						// is notified only once every file has been handled.
						DownloadHandler.sendEmptyMessage(0);
					}
				}.start();
			}
		}

		/**
		 * A failure is only logged, so text is empty when the completion message arrives, and
		 * callers treat an empty result as a failed fetch.
		 */
		public void downloadText(final String fileUrl) {
			showDialog(false);

			new Thread() {
				public void run() {
					URL myFileUrl = null;
					Downloader.this.text = "";
					try {
						myFileUrl = new URL(fileUrl);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					try {
						HttpURLConnection conn = (HttpURLConnection) myFileUrl
								.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						text = StreamToString(is);
						is.close();
					} catch (Throwable e2) {
						Log.d("exception", fileUrl + " " + e2.toString());
					}

					DownloadHandler.sendEmptyMessage(0);
				}
			}.start();
		}
	}

}
