/*
 * Wraps Apache HttpClient and URLConnection calls in AsyncTasks and reports results through
 * listener interfaces whose callbacks run in onPostExecute. A shared singleton holds urlCache, a
 * map from URL to listener, so only one POST, GET or size request per URL is in flight; a second
 * call for the same URL fails at once with ERROR_DUPLICATION_URL. An entry is removed when its
 * task finishes and, for POST and size requests, also by a Handler after CONNECTION_TIMEOUT,
 * whichever comes first. postNoneThread runs synchronously on the caller's thread, and
 * getFileDownload bypasses the cache.
 */
package com.beldabex.library.http;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.params.HttpConnectionParams;

public class HttpNetworkManager {

	// 기본 상수 선언
	public static String ENCODING = "UTF-8"; // 기본 인코딩
	/**
	 * Milliseconds; used for connect timeouts, for the read timeout of POST requests, and as the
	 * delay before a cached URL is dropped.
	 */
	public static int CONNECTION_TIMEOUT = 10000; // 기본 네트워크 응답 대기 시간

	// http task를 만들 때 필요한 Listener
	public interface HttpNetworkListener {
		/**
		 * ERROR_NONE is each task's starting error code; any other value routes the result to
		 * onError instead of onComplete.
		 */
		public static final int ERROR_NONE = -1;
		public static final int ERROR_TIMEOUT = 1;
		public static final int ERROR_DUPLICATION_URL = 2;
		public static final int ERROR_EXCEPTION = 3;

		public abstract void onComplete(final String result);

		public abstract void onError(int errorCode);
	}

	// 파일다운로드 리스너
	public interface HttpFileDownLoadListener {
		/**
		 * Receives the percentage of bytes read so far from getFileDownload.
		 */
		public abstract void onProgress(int progress);

		public abstract void onComplete(final String result);

		public abstract void onError(int errorCode);
	}

	// 생성자
	public HttpNetworkManager() {

	}

	/**
	 * volatile makes the double-checked lock in getInstance publish a fully built instance to
	 * other threads.
	 */
	private volatile static HttpNetworkManager uniqueInstance = null;

	/**
	 * 동기화된 method를 사용하지 않고 2회의 null check를 통해서 Singleton을 구현하는 방법
	 */
	public static HttpNetworkManager getInstance() {

		if (uniqueInstance == null) {
			synchronized (HttpNetworkManager.class) { // 이 구문에 대해서는 한번에 하나의 쓰레드만 들어올 수 있다.
				if (uniqueInstance == null) { // 한개 이상의 쓰레드와 둘 이상의 singleton 인스턴스가 생성되는
												// 것을 방어
					uniqueInstance = new HttpNetworkManager();
				}
			}
		}
		return uniqueInstance;
	}

	/**
	 * Keyed by URL alone, so two requests to the same URL with different parameters still count as
	 * duplicates.
	 */
	public HashMap<String, HttpNetworkListener> urlCache = new HashMap<String, HttpNetworkListener>();

	/**
	 * post 방식의 비동기 호출
	 */
	public static void postExecute(String url, List<NameValuePair> pairs,
			HttpNetworkListener listener) {
		HttpNetworkManager manager = HttpNetworkManager.getInstance();
		if (manager.urlCache.get(url) == null) {
			manager.urlCache.put(url, listener);
			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
				// Written on the background thread and read in onPostExecute, which AsyncTask runs
				// after doInBackground finishes.
				int errorCode = HttpNetworkListener.ERROR_NONE;

				@Override
				protected String doInBackground(Void... params) {
					String result = "";
					AndroidHttpClient httpClient = AndroidHttpClient
							.newInstance("Android");
					HttpConnectionParams.setConnectionTimeout(
							httpClient.getParams(),
							HttpNetworkManager.CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(),
							HttpNetworkManager.CONNECTION_TIMEOUT);
					try {
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
								pairs, HttpNetworkManager.ENCODING);
						HttpPost post = new HttpPost(url);
						post.setEntity(entity);
						// Asks the server not to keep the connection open, since each client is
						// closed after one request.
						post.setHeader("Connection", "close");
						HttpResponse response = httpClient.execute(post);
						HttpEntity httpEntity = response.getEntity();
						if (httpEntity != null) {
							InputStream instream = httpEntity.getContent();
							// Unlike postNoneThread and getExecute, this body is returned without
							// URL-decoding.
							result = HttpNetworkManager
									.convertStreamToString(instream);
							instream.close();
						}
					} catch (SocketTimeoutException e) {
						errorCode = HttpNetworkListener.ERROR_TIMEOUT;
					} catch (Exception e) {
						errorCode = HttpNetworkListener.ERROR_EXCEPTION;
					}
					// Reached on every path because both catches fall through; after a failure
					// result stays empty.
					httpClient.close();
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					// Removed before the callback so the listener can issue a new request for the
					// same URL.
					manager.urlCache.remove(url);
					if (errorCode == HttpNetworkListener.ERROR_NONE) {
						listener.onComplete(result);
					} else {
						listener.onError(errorCode);
					}
				}
			};

			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets
			// several requests run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncTask.execute();
			}
			// 타임아웃 시간 뒤에 해당 리스너 지움
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Fires after CONNECTION_TIMEOUT even if the task is still running, freeing
					// the URL for a new request; removing an absent key does nothing. The Handler
					// needs a Looper on the thread that called postExecute.
					manager.urlCache.remove(url);
				}
			}, HttpNetworkManager.CONNECTION_TIMEOUT);
		} else {
			// Delivered synchronously on the caller's thread before this method returns.
			listener.onError(HttpNetworkListener.ERROR_DUPLICATION_URL);
		}
	}

	/**
	 * post 방식의 동기 호출 : 호출한 쓰레드에서 바로 실행된다.
	 */
	public static void postNoneThread(String url, List<NameValuePair> pairs,
			HttpNetworkListener listener) {
		// Does network I/O on the calling thread, so it must not be the main thread; the listener
		// is called before this method returns.
		String result = "";
		int errorCode = HttpNetworkListener.ERROR_NONE;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				HttpNetworkManager.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(),
				HttpNetworkManager.CONNECTION_TIMEOUT);
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs,
					HttpNetworkManager.ENCODING);
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			post.setHeader("Connection", "close");
			HttpResponse response = httpClient.execute(post);
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {
				InputStream instream = httpEntity.getContent();
				// The body is URL-decoded after reading, so + becomes a space; an invalid % escape
				// throws and is reported as ERROR_EXCEPTION.
				result = URLDecoder.decode(convertStreamToString(instream),
						HttpNetworkManager.ENCODING);
				instream.close();
			}
		} catch (SocketTimeoutException e) {
			errorCode = HttpNetworkListener.ERROR_TIMEOUT;
		} catch (Exception e) {
			errorCode = HttpNetworkListener.ERROR_EXCEPTION;
		}
		httpClient.close();
		if (errorCode == HttpNetworkListener.ERROR_NONE) {
			listener.onComplete(result);
		} else {
			listener.onError(errorCode);
		}
	}

	/**
	 * GET 방식 비동기호출
	 */
	public static void getExecute(String url, List<NameValuePair> pairs,
			HttpNetworkListener listener) {
		HttpNetworkManager manager = HttpNetworkManager.getInstance();
		if (manager.urlCache.get(url) == null) {
			manager.urlCache.put(url, listener);
			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
				int errorCode = HttpNetworkListener.ERROR_NONE;

				@Override
				protected String doInBackground(Void... params) {
					String result = "";
					AndroidHttpClient httpClient = AndroidHttpClient
							.newInstance("Android");
					// Only the connect timeout is set here; the read timeout stays at the client's
					// setting.
					HttpConnectionParams.setConnectionTimeout(
							httpClient.getParams(),
							HttpNetworkManager.CONNECTION_TIMEOUT);
					try {
						// Pairs are form-encoded into the query string, e.g. a=1 and b="x y" give
						// url?a=1&b=x+y.
						String paramString = URLEncodedUtils.format(pairs,
								HttpNetworkManager.ENCODING);
						String newUrl = url + "?" + paramString;
						HttpGet get = new HttpGet(newUrl);
						HttpResponse response = httpClient.execute(get);
						HttpEntity httpEntity = response.getEntity();
						if (httpEntity != null) {
							InputStream instream = httpEntity.getContent();
							result = URLDecoder
									.decode(HttpNetworkManager
											.convertStreamToString(instream),
											HttpNetworkManager.ENCODING);
							instream.close();
						}
					} catch (SocketTimeoutException e) {
						errorCode = HttpNetworkListener.ERROR_TIMEOUT;
					} catch (Exception e) {
						errorCode = HttpNetworkListener.ERROR_EXCEPTION;
					}
					httpClient.close();
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					manager.urlCache.remove(url);
					if (errorCode == HttpNetworkListener.ERROR_NONE) {
						listener.onComplete(result);
					} else {
						listener.onError(errorCode);
					}
				}
			};

			// No delayed Handler clears this entry, so a GET URL is freed only when its task
			// finishes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncTask.execute();
			}
		} else {
			listener.onError(HttpNetworkListener.ERROR_DUPLICATION_URL);
		}
	}

	// 파일 크기(MB)를 구하는 함수
	public static void getFileSize(String url, HttpNetworkListener listener) {
		HttpNetworkManager manager = HttpNetworkManager.getInstance();
		if (manager.urlCache.get(url) == null) {
			manager.urlCache.put(url, listener);
			// Started with plain execute, so from Honeycomb on it queues behind other tasks on the
			// serial executor.
			new AsyncTask<Void, Void, String>() {
				int errorCode = HttpNetworkListener.ERROR_NONE;

				@Override
				protected String doInBackground(Void... params) {

					String result = "0";
					try {
						URL fileUrl = new URL(url);
						URLConnection connection = fileUrl.openConnection();
						connection.connect();

						int lengthOfFile = connection.getContentLength();
						// Integer division to whole megabytes: 5,500,000 bytes gives 5371 and then
						// 5; anything under 1 MiB gives 0, and an unknown length of -1 also gives
						// 0.
						result = String.valueOf(lengthOfFile / 1024 / 1024);
					} catch (IOException e) {
						e.printStackTrace();
						errorCode = HttpNetworkListener.ERROR_EXCEPTION;
					} catch (Exception e) {
						e.printStackTrace();
						errorCode = HttpNetworkListener.ERROR_EXCEPTION;
					}

					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					manager.urlCache.remove(url);
					if (errorCode == HttpNetworkListener.ERROR_NONE) {
						listener.onComplete(result);
					} else {
						listener.onError(errorCode);
					}
				}
			}.execute();

			// 타임아웃 시간 뒤에 해당 리스너 지움
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					manager.urlCache.remove(url);
				}
			}, HttpNetworkManager.CONNECTION_TIMEOUT);
		} else {
			listener.onError(HttpNetworkListener.ERROR_DUPLICATION_URL);
		}
	}

	/**
	 * Not tracked in urlCache, so the same URL can be downloaded several times at once.
	 */
	public static void getFileDownload(String url, String filePath,
			HttpFileDownLoadListener listener) {
		AsyncTask<Void, Integer, String> asyncTask = new AsyncTask<Void, Integer, String>() {
			int errorCode = HttpNetworkListener.ERROR_NONE;

			@Override
			protected String doInBackground(Void... params) {
				String result = "0";
				InputStream input = null;
				OutputStream output = null;
				try {
					URL fileUrl = new URL(url);
					URLConnection connection = fileUrl.openConnection();
					connection.connect();
					// The reported total size is the base for the progress percentage below.
					int lengthOfFile = connection.getContentLength();

					// input stream to read file - with 8k buffer
					input = new BufferedInputStream(
							fileUrl.openStream());
					// Output stream to write file
					output = new FileOutputStream(filePath);

					byte data[] = new byte[1024];

					long total = 0;

					while (true) {
						int count = input.read(data);
						if (count == -1) {
							break;
						}
						total += count;

						// E.g. 2,048 of 10,240 bytes read gives 20; multiplying before dividing
						// keeps the percentage exact, and the long total keeps total * 100 from
						// overflowing an int.
						int progress = (int) (total * 100 / lengthOfFile);
						// publishProgress hands the value to onProgressUpdate on the main thread,
						// so listener.onProgress can lag behind the read loop.
						publishProgress(progress);

						output.write(data, 0, count);
					}

					// flushing output
					output.flush();
					// closing streams
					output.close();
					input.close();

				} catch (IOException e) {
					e.printStackTrace();
					errorCode = HttpNetworkListener.ERROR_EXCEPTION;
				} catch (Exception e) {
					e.printStackTrace();
					errorCode = HttpNetworkListener.ERROR_EXCEPTION;
				} finally {
					// closing streams left open by an exception
					try {
						if (output != null) {
							// Also runs after a normal finish, closing streams that were already
							// closed above.
							output.close();
						}
						if (input != null) {
							input.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// result is always "0"; callers learn the outcome only from onComplete versus
				// onError.
				return result;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				listener.onProgress(progress[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				if (errorCode == HttpNetworkListener.ERROR_NONE) {
					listener.onComplete(result);
				} else {
					listener.onError(errorCode);
				}
			}

		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

	/**
	 * Reads line by line and appends \n after each line, so a body without a final newline gains
	 * one and \r\n becomes \n. On a read error it prints the trace and returns what was read so
	 * far. It closes the stream itself, so the callers' own close is a second call.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

}
