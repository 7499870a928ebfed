/*
 * Parses a line-based INI file from the app's assets into a map from section name to Properties
 * and answers string lookups from it. loadFile picks the asset name, using a device-specific file
 * if one opens and a fixed default otherwise. It then feeds each line through parseLine, which
 * tracks the current section in shared state. isLoaded reports whether the last load succeeded.
 * The process-wide singleton never clears its map, so a second load adds to or replaces sections
 * from the first.
 */
package com.cyvolio.config.ini;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class IniReader {

	/**
	 * A repeated section header replaces the earlier section's Properties entirely, dropping its
	 * keys.
	 */
	protected HashMap <String,Properties> sections = new HashMap <String,  Properties> ();
	private transient Properties currentSection = null;
	private static volatile IniReader instance = null;
	private boolean loaded = false;
	private IniReader(){
	}

	public static IniReader getInstance() {
		if(instance == null) {  
			synchronized(IniReader.class)
			{             
				if(instance == null) 
				{           
					instance = new IniReader();
				}     
			} 
		} 
		return instance;
	}

	private void parseReader(BufferedReader reader) {
		Log.i(TAG, "read buff="+reader.toString());
		try {
			String line;  
			while ((line = reader.readLine()) != null) {  
				parseLine(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void parseLine(String line) {
		Log.i(TAG, "parseLine="+line);
		line = line.trim();
		// Example: "[PTT]" becomes section "PTT"; text inside the brackets is not trimmed, so "[
		// PTT ]" is stored as " PTT ".
		if(line.matches("\\[.+\\]")){ 
			String mCurrentSection = line.replaceFirst("\\[(.*)\\]","$1" ); 
			Log.i(TAG, "mCurrentSection="+mCurrentSection);
			currentSection = new Properties();
			sections.put(mCurrentSection, currentSection);

		} else if(line.matches(".*=.*")) {
			// Key lines before any header are dropped because no section exists yet.
			if(currentSection != null){
				// Splits at the first '=', so "a=b=c" gives name "a" and value "b=c"; a line that
				// is neither header nor contains '=' is ignored.
				int i = line.indexOf('=');  
				String name = line.substring(0,i);  
				if (!TextUtils.isEmpty(name)) {
					name = name.trim();
				}
				Log.i(TAG, "prpperties name ="+name);
				String value = line.substring(i+1);  
				// An empty value stays "", so "key=" makes getValue return "" instead of its
				// default.
				if (!TextUtils.isEmpty(value)) {
					value = value.trim();
				}
				Log.i(TAG, "prpperties value ="+value);
				currentSection.setProperty(name, value); 
			}  
		}
	}

	/**
	 * 读取assets中的ini文件
	 * @return 是否加载成功
	 */
	public boolean loadFile(Context ctx) throws IOException {
		InputStreamReader in = null;
		BufferedReader reader = null;
		InputStream inputStream = null;
		String iniFileName = resolveIniFileName(ctx);
		try
		{
			Log.i(TAG, "loadFile : "+iniFileName);
			//get file from assets,if device does not have it,get the default one.
			inputStream = ctx.getAssets().open(iniFileName);
			in = new InputStreamReader(inputStream);  
			reader = new BufferedReader(in);  
			// parseReader catches read errors itself, so loaded can become true with only the
			// lines read before the error.
			parseReader(reader);
			loaded = true;
		}
		catch(FileNotFoundException e){
			e.printStackTrace();  
			Log.i(TAG, "loadFile failed 1");
			loaded = false;
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, "loadFile failed 2");
			loaded = false;
			return false;
		} finally {
			// close() may throw here; that IOException leaves the method in place of its true or
			// false result.
			if (inputStream != null) {
				Log.i(TAG, "loadFile close stream");
				inputStream.close();
			}
			if (in != null) {
				Log.i(TAG, "loadFile close inputreader");
				in.close();
			}
			if (reader != null) {
				Log.i(TAG, "loadFile close reader");
				reader.close();
			}
		}
		return true;
	}

	// returns defValue when the section or the key is missing
	public String getValue(String name,String props,String defValue){
		// Section and key are both matched with exact case.
		String value = defValue;
		Properties prss= sections.get(name);  
		if (prss == null) {
			Log.i(TAG, "getValue Properties is null ");
		} else {
			value=prss.getProperty(props, defValue);
		}
		return value;

	}

	public boolean isLoaded(){
		return loaded;
	}

	/**
	 * Probes by opening the asset: MODEL "X1" and DEVICE "abc" give "x1_abc.ini". That name is
	 * used if it opens; otherwise, or with a null context, the default name is returned.
	 */
	private String resolveIniFileName(Context ctx){
		String preIniName = "echat_adpt.ini";
		if (ctx==null) {
			Log.d(TAG, "Use default init : " + preIniName);
			return preIniName;
		}
		String deviceIni = (Build.MODEL+"_"+Build.DEVICE+".ini").toLowerCase();
		Log.d(TAG, "deviceIni : " + deviceIni);
		InputStream inputStream = null;
		try {
			inputStream = ctx.getAssets().open(deviceIni);
			preIniName = deviceIni;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if (inputStream != null) {
				try {
					Log.d(TAG, "getIniFileName:try close inputStream");
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return preIniName;
	}

	private static String TAG = "IniUtils";
}
