package com.cyvolio.httpclient.util;

import android.text.TextUtils;
import android.util.Log;

import b.aa;
import b.ab;
import b.e;
import b.f;
import b.j;
import b.n;
import b.p;
import b.r;
import b.w;
import b.z;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds one client for the whole process, built once in the constructor. Every request in this
 * class shares it.
 */
public class HttpClientUtil {

	private static HttpClientUtil mInstance = null;

	private w mOkHttpClient = null;


	/**
	 * These settings are fixed for the life of the process, because the single instance is never
	 * rebuilt.
	 */
	private HttpClientUtil(){
		w.a_2 builder = 
				new w.a_2();
		builder.a(10, TimeUnit.SECONDS);
		builder.c(60, TimeUnit.SECONDS);
		builder.b(60, TimeUnit.SECONDS);

		//指定使用连接池、超时时间
		j connectionPool = 
				new j(0, 1000, TimeUnit.MILLISECONDS);
		builder.a(connectionPool);
		mOkHttpClient = builder.a();

		//指定异步线程池的大小为1
		n dispatcher = mOkHttpClient.s();
		dispatcher.b(1);
		dispatcher.a(1);
		//将设置好的dispatcher添加到builder
		builder.a(dispatcher);

	}
	
	/**
	 * 设置请求的Headers
	 */
	private r SetHeaders(Map<String, String> headers) {
		// A null or empty map skips the loop and builds from an empty builder.
		r.a_2 builder = new r.a_2();
		
		Iterator iter;
		//添加headers
		if (headers != null && headers.isEmpty() != true) {
			iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				builder.a(key, headers.get(key));
				Log.d("get http", "get_headers===" + key + "====" + headers.get(key));
			}
		}
		
		r strheard = builder.a();
		
		return strheard;
	}

	/**
	 * 设置POST请求RequestBody
	 */
	private aa SetRequestBody(Map<String, String> params) {
		// Null or empty params still produce a body, built from an empty builder.
		p.a_2 builder = new p.a_2();
		if (params != null && params.isEmpty() != true) {
			for (String key : params.keySet()) {
				builder.a(key, params.get(key));
				Log.d("post http", "post_Params===" + key + "====" + params.get(key));
			}
		}
		aa formBody = builder.a();

		return formBody;
	}

	/**
	 * 单例模式获取HttpClientUtil
	 */
	public static HttpClientUtil getInstance() {
		// The second check under the lock stops two first callers from each building a client.
		if (mInstance == null) {
			synchronized (HttpClientUtil.class) {
				if (mInstance == null) {
					mInstance = new HttpClientUtil();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * If url is empty or callback is null, this only logs and the caller gets no callback at all.
	 * A url that cannot be built is reported through onError before anything is sent.
	 */
	public void asyncHttpGet(final String url, Map<String, String> headers, final Callbacks callback) {
		
		if (!TextUtils.isEmpty(url) && callback != null) {
			z request = null;
			
			// Headers are attached only when the map has entries.
			if (headers != null && headers.isEmpty() != true) {
				r strheard = SetHeaders(headers);
				try {
					request = 
							new z.a_2()
							.a().a(url) 
							.a(strheard) 
							.b();  //使用一次性请求返回实例对象
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					HttpLog.E("asyncHttpGet request is IllegalArgumentException");
					callback.onError(e);
					return;
				}
				
			} else {
				try {
					request =
							new z.a_2()
					        .a().a(url) 
					        .b();  //使用一次性请求返回实例对象
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					HttpLog.E("asyncHttpGet request is IllegalArgumentException");
					callback.onError(e);
					return;
				}
			}
			
			HttpLog.I("request = "+ request.toString());
			e call = mOkHttpClient.a(request);  //把request构造成一个Call对象
			//异步执行请求call
			call.a(new f() { 
				@Override 
				public void onFailure(e call, IOException e) {
					callback.onError(e);
				} 
				
				@Override 
				public void onResponse(e call, ab respon) throws IOException { 
					// A response that fails c() goes to onFailure, not onError. onError is used
					// only for exceptions.
					if (respon.c() == true) {
						callback.onResponse(respon.g().e());
					} else {
						callback.onFailure(respon.b());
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
		// Unlike the GET, an exception while building the request is not caught here and reaches
		// the caller.
		if (!TextUtils.isEmpty(url) && param != null && callback != null) {
			//使用POST实例对象请求返回实例对象,设置url和postbody
			z request =
					new z.a_2()
				    .a(url)
				    .a(param.create())
				    .b();
			
			e call = mOkHttpClient.a(request);  //把request构造成一个Call对象
			//异步执行请求call
			call.a(new f() {
				@Override
				public void onFailure(e call, IOException e) {
					callback.onError(e);
				}	
				
				@Override
				public void onResponse(e call, ab respon) throws IOException {
					if (respon.c() == true) {
						callback.onResponse(respon.g().e());
					} else {
						callback.onFailure(respon.b());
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
	public w getOkHttpClient() {
		return mOkHttpClient;
	}

	/**
	 * 同步HTTP GET请求
	 */
	public ab syncHttpGet(String url, Map<String, String> headers) {
		ab response = null;
		z request = null;
		if (TextUtils.isEmpty(url)) {
			HttpLog.I("syncHttpGet params is error");
			return response;
		}
		
		if (headers != null && headers.isEmpty() != true) {
			r strheard = SetHeaders(headers);
			try {
				request = 
						new z.a_2()
						.a().a(url) 
						.a(strheard) 
						.b();  //使用一次性请求返回实例对象
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				HttpLog.E("syncHttpGet request is IllegalArgumentException");
			}
		} else {
			
			try {
				request = 
						new z.a_2() 
						.a(url) 
						.a() 
						.b();  //使用一次性请求返回实例对象
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				HttpLog.E("syncHttpGet request is IllegalArgumentException");
			}
		}
		
		// Building failed in either branch above, so nothing is sent.
		if (request == null) {
			return response;
		}
		HttpLog.I("syncHttpGet request = "+ request.toString());
		//同步执行请求call
		try {
			response = mOkHttpClient.a(request).a();
			HttpLog.I("syncHttpGet responese = "+ response);
		} catch (IOException e) {
			e.printStackTrace();
			HttpLog.E("syncHttpGet request is IOException");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		if (response != null && response.c() == false) {  //不成功：关闭响应体
			response.g().close();  //需要关闭响应体
		}
			
		return response;
	}

	/**
	 * 同步HTTP POST请求
	 */
	public ab syncHttpPost(String url, RequestParam param) {
		ab response = null;
		z request = null;
		if (!TextUtils.isEmpty(url) && param != null) {
			//使用POST实例对象请求返回实例对象
			try {
				request =
						new z.a_2()
				        .a(url)
				        .a(param.create())
				        .b();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			//同步执行请求call
			if (request != null) {
				try {
					response = mOkHttpClient.a(request).a();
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
