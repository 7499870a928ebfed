/*
 * Keeps one shared OkHttp client, created lazily as a process-wide singleton. It offers GET and
 * POST requests in two forms: asynchronous, reporting through Callbacks on OkHttp worker threads,
 * and synchronous, returning the Response or null. The client keeps no idle connections and lets
 * its dispatcher run only one enqueued call at a time. GET headers come from a map, and POST
 * bodies come from a RequestParam form.
 */
package com.cyvolio.httpclient.util;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpClientUtil {

	/**
	 * volatile so the double-checked locking in getInstance publishes a fully constructed instance
	 * to other threads.
	 */
	private static volatile HttpClientUtil mInstance = null;

	private OkHttpClient mOkHttpClient = null;


	private HttpClientUtil(){
		OkHttpClient.Builder builder = 
				new OkHttpClient.Builder();
		builder.connectTimeout(10, TimeUnit.SECONDS);
		builder.writeTimeout(60, TimeUnit.SECONDS);
		builder.readTimeout(60, TimeUnit.SECONDS);

		//指定使用连接池、超时时间
		ConnectionPool connectionPool = 
				new ConnectionPool(0, 1000, TimeUnit.MILLISECONDS);
		// With zero idle connections allowed, a connection is not held for reuse once a call
		// finishes; 1000 ms is the keep-alive window the pool applies.
		builder.connectionPool(connectionPool);
		mOkHttpClient = builder.build();

		//指定异步线程池的大小为1
		Dispatcher dispatcher = mOkHttpClient.dispatcher();
		// This dispatcher is the built client's own, so these limits take effect on mOkHttpClient
		// directly: with both at 1, enqueued calls run one after another, even to different hosts.
		dispatcher.setMaxRequestsPerHost(1);
		dispatcher.setMaxRequests(1);
		//将设置好的dispatcher添加到builder
		builder.dispatcher(dispatcher);

	}
	
	/**
	 * 设置请求的Headers
	 */
	private Headers SetHeaders(Map<String, String> headers) {
		// Adds one header per map entry and logs each name and value; a null or empty map yields
		// empty headers.
		Headers.Builder builder = new Headers.Builder();
		
		Iterator iter;
		//添加headers
		if (headers != null && headers.isEmpty() != true) {
			iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				builder.add(key, headers.get(key));
				Log.d("get http", "get_headers===" + key + "====" + headers.get(key));
			}
		}
		
		Headers strheard = builder.build();
		
		return strheard;
	}

	/**
	 * 设置POST请求RequestBody
	 */
	private RequestBody SetRequestBody(Map<String, String> params) {
		// Adds one form field per map pair; a null or empty map gives an empty form body.
		FormBody.Builder builder = new FormBody.Builder();
		if (params != null && params.isEmpty() != true) {
			for (String key : params.keySet()) {
				builder.add(key, params.get(key));
				Log.d("post http", "post_Params===" + key + "====" + params.get(key));
			}
		}
		RequestBody formBody = builder.build();

		return formBody;
	}

	/**
	 * 单例模式获取HttpClientUtil
	 */
	public static HttpClientUtil getInstance() {
		// The first check skips the lock once the instance exists. The second, made under the
		// class lock, stops two threads that both saw null from each building a client.
		if (mInstance == null) {
			synchronized (HttpClientUtil.class) {
				if (mInstance == null) {
					mInstance = new HttpClientUtil();
				}
			}
		}
		return mInstance;
	}
	
	public void asyncHttpGet(final String url, Map<String, String> headers, final Callbacks callback) {
		
		// With an empty url or a null callback, nothing is sent and the callback is never invoked;
		// only an error is logged.
		if (!TextUtils.isEmpty(url) && callback != null) {
			Request request = null;
			
			if (headers != null && headers.isEmpty() != true) {
				Headers strheard = SetHeaders(headers);
				// An unparsable url makes Request.Builder.url throw IllegalArgumentException,
				// which is reported through onError before anything is enqueued.
				try {
					request = 
							new Request.Builder()
							.get().url(url) 
							.headers(strheard) 
							.build();  //使用一次性请求返回实例对象
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					HttpLog.E("asyncHttpGet request is IllegalArgumentException");
					callback.onError(e);
					return;
				}
				
			} else {
				try {
					request =
							new Request.Builder()
					        .get().url(url) 
					        .build();  //使用一次性请求返回实例对象
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					HttpLog.E("asyncHttpGet request is IllegalArgumentException");
					callback.onError(e);
					return;
				}
			}
			
			HttpLog.I("request = "+ request.toString());
			Call call = mOkHttpClient.newCall(request);  //把request构造成一个Call对象
			//异步执行请求call
			call.enqueue(new Callback() { 
				// Runs on an OkHttp dispatcher thread, not on the caller's thread, as does
				// onResponse.
				@Override 
				public void onFailure(Call call, IOException e) {
					callback.onError(e);
				} 
				
				@Override 
				public void onResponse(Call call, Response respon) throws IOException { 
					// Success means a 2xx status, and string() reads the whole body and closes it.
					// For any other status the body is closed unread and only the code is passed
					// on.
					if (respon.isSuccessful() == true) {
						callback.onResponse(respon.body().string());
					} else {
						respon.body().close();  //需要关闭响应体
						callback.onFailure(respon.code());
					}
				} 
			});
			
		} else {
			HttpLog.E("asyncHttpGet params is error");
		}
	}

	/**
	 * 异步执行HTTP POST请求
	 *
	 * @param url
	 *            请求URL
	 * @param param
	 *            请求参数
	 */
	public void asyncHttpPost(String url, RequestParam param, final Callbacks callback) {
		// An empty url, a null param or a null callback is only logged. Unlike the GET, an invalid
		// url here throws IllegalArgumentException out of this method, because the build has no
		// try.
		if (!TextUtils.isEmpty(url) && param != null && callback != null) {
			//使用POST实例对象请求返回实例对象,设置url和postbody
			Request request =
					new Request.Builder()
				    .url(url)
				    .post(param.create())
				    .build();
			
			Call call = mOkHttpClient.newCall(request);  //把request构造成一个Call对象
			//异步执行请求call
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					callback.onError(e);
				}	
				
				@Override
				public void onResponse(Call call, Response respon) throws IOException {
					if (respon.isSuccessful() == true) {
						callback.onResponse(respon.body().string());
					} else {
						respon.body().close();  //需要关闭响应体
						callback.onFailure(respon.code());
					}
				}
			});
		} else {
			HttpLog.E("asyncHttpPost param error!!");
		}
	}

	/**
	 * 获取OkHttpClient实例
	 */
	public OkHttpClient getOkHttpClient() {
		// Exposes the shared client, including its one-call-at-a-time dispatcher, to callers that
		// build their own calls.
		return mOkHttpClient;
	}

	/**
	 * 同步HTTP GET请求
	 */
	public Response syncHttpGet(String url, Map<String, String> headers) {
		Response response = null;
		Request request = null;
		// Returns null for an empty url, a request that cannot be built, or an I/O failure, so
		// callers must check for null.
		if (TextUtils.isEmpty(url)) {
			HttpLog.I("syncHttpGet params is error");
			return response;
		}
		
		if (headers != null && headers.isEmpty() != true) {
			Headers strheard = SetHeaders(headers);
			try {
				request = 
						new Request.Builder()
						.get().url(url) 
						.headers(strheard) 
						.build();  //使用一次性请求返回实例对象
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				HttpLog.E("syncHttpGet request is IllegalArgumentException");
			}
		} else {
			
			try {
				request = 
						new Request.Builder() 
						.url(url) 
						.get()
						.build();  //使用一次性请求返回实例对象
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				HttpLog.E("syncHttpGet request is IllegalArgumentException");
			}
		}
		
		if (request == null) {
			return response;
		}
		HttpLog.I("syncHttpGet request = "+ request.toString());
		//同步执行请求call
		try {
			// execute blocks the calling thread until the response headers arrive; it is not
			// limited by the dispatcher's async limits.
			response = mOkHttpClient.newCall(request).execute();
			HttpLog.I("syncHttpGet responese = "+ response);
		} catch (IOException e) {
			e.printStackTrace();
			HttpLog.E("syncHttpGet request is IOException");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// A non-2xx response comes back with its body already closed, so only its code and headers
		// can be read. A successful response is returned open, and the caller must close it.
		if (response != null && response.isSuccessful() == false) {  //不成功：关闭响应体
			response.body().close();  //需要关闭响应体
		}
			
		return response;
	}

	/**
	 * 同步HTTP POST请求
	 */
	public Response syncHttpPost(String url, RequestParam param) {
		Response response = null;
		Request request = null;
		// Returns null for an empty url, a null param, an unbuildable request or an IOException.
		// Unlike syncHttpGet, a non-2xx response is returned with its body still open.
		if (!TextUtils.isEmpty(url) && param != null) {
			//使用POST实例对象请求返回实例对象
			try {
				request =
						new Request.Builder()
				        .url(url)
				        .post(param.create())
				        .build();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			//同步执行请求call
			if (request != null) {
				try {
					response = mOkHttpClient.newCall(request).execute();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			} 
		} 
		return response;
	}
}
