/*
 * Static helpers for an Android app: formatting times, dates and numbers, saving, decoding and
 * scaling bitmaps, querying network and Wi-Fi state, reading text files, validating input strings,
 * and converting colors, temperatures and bit flags. Methods that take a Context ignore it and use
 * the application context from CydedexApp. The bitmap decoders first read only the image bounds,
 * let calcInSize pick a sample size, then decode for real. The Wi-Fi getters build on one another:
 * getWiFiInfo feeds the BSSID, IP and disconnect helpers, and the gateway IP from DHCP is looked
 * up in the ARP table to find the gateway MAC.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.cydedex.CydedexApp;
import com.cydedex.support.helper.Profile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Methods taking a Context ignore it and use CydedexApp.getAppContext().
 */
public final class Utils {
	/**
	 * Indexed by getCurrDayOfWeek, so index 0 is Sunday.
	 */
	public static String[] WEEK = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	public static final String FORMAT_TIME_HMS = "hh:mm:ss a";
	public static final String TIME_FORMAT_YMD = "MM-dd-yyyy";

	/**
	 * Zero means no stored unit preference; getTemperatureUnit then falls back to a unit chosen by
	 * language.
	 */
	public final static int TEMP_UNKNOW = 0x00;
	public final static int TEMP_FAHRENHEIT = 0x01;
	public final static int TEMP_DEGREE = 0x02;

	/**
	 * The time zone is set after the millis, so the instant stays the same while the fields are
	 * recomputed in UTC. The result is UTC clock time, not local time: with an English locale, t =
	 * 0 gives "12:00:00 AM".
	 */
	public static String formatTime(long t) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(t);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		return DateFormat.format(FORMAT_TIME_HMS, calendar).toString();
	}

	/**
	 * Also formats in UTC. For example, t = 0 gives "01-01-1970".
	 */
	public static String formatDate(long t) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(t);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		return DateFormat.format(TIME_FORMAT_YMD, calendar).toString();
	}

	/********************************************************************/
	/**
	 * 获取当前天对应的一周内的日期
	 * 
	 * @return
	 */
	public static final int getCurrDayOfWeek() {
		// Calendar numbers Sunday as 1 through Saturday as 7, so subtracting one gives 0..6, which
		// matches the order of WEEK.
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * save the bitmap to a file
	 * 
	 * @param filePath
	 * @param bmp
	 * @param format
	 * @return
	 * @see {@link #savePicInBackgrond} use this in main thread
	 */
	public static boolean savePic(String filePath, Bitmap bmp, CompressFormat format) {
		boolean result = false;
		// An empty or null path returns false without touching the disk. Otherwise the file is
		// written at quality 90.
		if (!TextUtils.isEmpty(filePath))
			result = savePic(new File(filePath), bmp, format, 90);
		return result;
	}

	/**
	 * Returns false when the file or bitmap is null, when the file can't be opened, or when
	 * compression fails. The stream is closed in finally on every path.
	 */
	public static boolean savePic(File file, Bitmap bmp, CompressFormat format, int quality) {
		boolean result = false;
		if (file != null && bmp != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				if (format == null) {
					// JPEG is the default when no format is given.
					format = CompressFormat.JPEG;
				}
				result = bmp.compress(format, quality, out);
				out.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = false;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * save pictures in background
	 * 
	 * @param bmMap
	 *            <fileName,bitmap>
	 */
	public static void savePicInBackgrond(final Map<String, Bitmap> bmMap, final CompressFormat format) {
		(new Thread() {

			@Override
			public void run() {
				try {
					for (Entry<String,Bitmap> entry : bmMap.entrySet()) {
							// Each bitmap is saved from a mutable RGB_565 copy, which drops alpha,
							// rather than from the caller's own bitmap.
							Bitmap nBitmap = entry.getValue().copy(Config.RGB_565, true);
							savePic(entry.getKey(), nBitmap, format);
					}
					bmMap.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/********************************************************************/

	public static Bitmap zoomPic(Bitmap bitmap, int newWidth, int newHeight) {
		// The result is scaled to exactly newWidth by newHeight without keeping the aspect ratio.
		// For example, 200x100 to 100x100 uses scales 0.5 and 1.0.
		if (bitmap == null)
			return null;
		Bitmap resizeBmp;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		matrix.postScale(scaleWidth, scaleHeight);
		resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return resizeBmp;
	}

	/********************************************************************/

	public static Bitmap decodeFile(final String filePath, int reqWidth, int reqHeight) {
		Options optFactory = new Options();
		optFactory.inPreferredConfig = Config.RGB_565;
		// The first pass uses inJustDecodeBounds, so only outWidth and outHeight are filled in and
		// no pixels are allocated. If neither the requested size nor the screen width is positive,
		// inSampleSize stays at its default and the image is decoded at full size.
		if (reqHeight > 0 && reqWidth > 0) {
			optFactory.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, optFactory);
			optFactory.inSampleSize = calcInSize(optFactory, reqWidth, reqHeight);
		} else if (ScreenUtil.getScreenWidth(null) > 0) {
			optFactory.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, optFactory);
			optFactory.inSampleSize = calcInSize(optFactory, ScreenUtil.getScreenWidth(null),
					ScreenUtil.getScreenHeight(null));
		}
		optFactory.inJustDecodeBounds = false;
		Bitmap result = null;
		// Throwable is caught, so an OutOfMemoryError while decoding also yields null.
		try {
			result = BitmapFactory.decodeFile(filePath, optFactory);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return result;
	}

	public static Bitmap decodeResource(Context context, final int id) {
		Options opt = new Options();
		opt.inPreferredConfig = Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = null;
		try {
			is = CydedexApp.getAppContext().getResources().openRawResource(id);
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Bitmap decodeResource(Context context, final int id, int reqWidth, int reqHeight, boolean isZoom) {
		Bitmap res = null;
		try {
			Options optFactory = new Options();
			Resources resources = CydedexApp.getAppContext().getResources();
			// Bounds-only pass used to choose the sample size. The second pass then decodes in
			// RGB_565.
			optFactory.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(resources, id, optFactory);
			optFactory.inSampleSize = calcInSize(optFactory, reqWidth, reqHeight);
			optFactory.inJustDecodeBounds = false;
			optFactory.inPreferredConfig = Config.RGB_565;
			res = BitmapFactory.decodeResource(resources, id, optFactory);
			if (isZoom) {
				// Optional exact resize to the requested size, since sampling only shrinks by
				// whole factors.
				res = zoomPic(res, reqWidth, reqHeight);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
			// On an exception the result is null and a garbage collection is requested.
			System.gc();
		}
		return res;
	}

	private static int calcInSize(Options options, int width, int height) {
		int inSize = 1;
		int outHeight = options.outHeight;
		int outWidth = options.outWidth;
		// The starting factor is the rounded ratio of the image's shorter side to the matching
		// requested side. It is then raised until the decoded pixel count is at most twice the
		// requested count. Example: a 4000x3000 image with 800x600 requested gives round(3000/600)
		// = 5, and 12,000,000 / 25 = 480,000, which is within 960,000, so the result is 5.
		if (outHeight > height || outWidth > width) {
			if (outWidth > outHeight) {
				inSize = Math.round((float) outHeight / height);
			} else {
				inSize = Math.round((float) outWidth / width);
			}
			float totalPixels = outWidth * outHeight;
			float totalReqPixelsCap = width * height * 2;// 图片的大小是存储内存的两倍
			while (totalPixels / (inSize * inSize) > totalReqPixelsCap) {
				inSize++;
			}
		}
		return inSize;
	}

	/********************************************************************/
	/**
	 * 判断当前网络是否可用
	 * 
	 * @return
	 */
	
	public static boolean isNetworkOk(Context context){
		boolean result = false;
		try {
			NetworkInfo networkInfo = getNetworkInfo(CydedexApp.getAppContext());
			// getNetworkInfo can fall back to an active network that is not connected, so the
			// connection is checked again here.
			result = networkInfo != null && networkInfo.isConnected() && networkInfo.getState() == NetworkInfo.State.CONNECTED;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 判断当前网络是否是3G
	 * 
	 * @return
	 */
	public static boolean is3G(Context context) {
		NetworkInfo networkInfo = getNetworkInfo(CydedexApp.getAppContext());
		// Only the network type is tested; the connection state is not checked in this method.
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 判断当前网络是否WiFi
	 * 
	 * @return
	 */
	public static boolean isWiFi(Context context) {
		NetworkInfo networkInfo = getNetworkInfo(CydedexApp.getAppContext());
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 获取已连接WiFi的信息
	 * 
	 * @return null:获取失败，或WiFi未打开
	 */
	public static WifiInfo getWiFiInfo(Context context) {
		WifiInfo conncetedWiFi = null;
		try {
			WifiManager manager = (WifiManager) CydedexApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
			// Returns null when the Wi-Fi service is missing, Wi-Fi is disabled, or the lookup
			// throws.
			if (manager != null && manager.isWifiEnabled()) {
				conncetedWiFi = manager.getConnectionInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conncetedWiFi;
	}

	/**
	 * 获取已连接的WiFiBSSID
	 * 
	 * @return null:获取失败，或未连接WiFi
	 */
	@SuppressLint("DefaultLocale")
	public static String getWiFiBSSID(Context context) {
		WifiInfo wifiInfo = getWiFiInfo(CydedexApp.getAppContext());
		// The BSSID is upper-cased so it compares consistently with other MAC strings.
		return wifiInfo != null && wifiInfo.getBSSID() != null ? wifiInfo.getBSSID().toUpperCase() : null;
	}

	/**
	 * 获取已连接WiFi的IP地址
	 * 
	 * @return 示例: "192.168.1.12"；null:获取失败，或未连接WiFi，
	 */
	public static String getWiFiIpAddress(Context context) {
		WifiInfo wifiInfo = getWiFiInfo(CydedexApp.getAppContext());
		// getIpAddress packs the IPv4 address as an int, which inetAddressToString turns into
		// dotted form.
		return wifiInfo != null ? inetAddressToString(wifiInfo.getIpAddress()) : null;
	}

	/**
	 * 获取本机WiFi的mac地址
	 * 
	 * @return
	 */
	public static String getWiFiMac(Context context) {
		WifiManager wifi = (WifiManager) CydedexApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
		// Unlike getWiFiInfo, this does not check whether Wi-Fi is enabled.
		WifiInfo info = wifi.getConnectionInfo();
		return info != null ? info.getMacAddress() : null;
	}

	/**
	 * 获取已连接WiFi的DHCP信息
	 * 
	 * @return WiFi已打开，返回 DhcpInfo对象<br>
	 *         否则，返回 null
	 */
	public static DhcpInfo getWiFiDhcpInfo(Context context) {
		WifiManager manager = (WifiManager) CydedexApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
		// Returns DHCP info only while Wi-Fi is enabled, otherwise null.
		return manager.isWifiEnabled() ? manager.getDhcpInfo() : null;
	}

	/**
	 * 获取已连接WiFi的网关IP地址
	 * 
	 * @return 示例: "192.168.1.12"；null:获取失败，或未连接WiFi，
	 */
	public static String getWiFiGateway(Context context) {
		DhcpInfo dhcpInfo = getWiFiDhcpInfo(CydedexApp.getAppContext());
		return dhcpInfo != null ? inetAddressToString(dhcpInfo.gateway) : null;
	}

	/**
	 * 获取已连接WiFi的网关的mac地址
	 * 
	 * @return null if try failed
	 */
	public static String getWiFiGatewayMac(Context context) {
		// A null gateway passes through as null, because getMacFromArpCache returns null for a
		// null IP, so the result is null.
		String r = getMacFromArpCache(getWiFiGateway(context));
		return !isEmpty(r) ? r.toUpperCase() : null;
	}

	public static String getMacFromArpCache(String ip) {
		if (ip == null)
			return null;
		BufferedReader br = null;
		try {
			// Each row of /proc/net/arp holds, in order, the IP address, hardware type, flags and
			// hardware address, with columns separated by runs of spaces. The header row's first
			// token never equals an IP, so it is skipped.
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line = null;
			while ((line = br.readLine()) != null) {
				String[] splitted = line.split(" +");
				if (splitted != null && splitted.length >= 4) {
					// Basic sanity check
					String device = splitted[0];
					if (ip.equals(device)) {
						String mac = splitted[3];
						// Returns at the first row whose IP matches. If that row's MAC field is
						// not six colon-separated pairs, the result is null and no later row is
						// checked.
						if (mac.matches("..:..:..:..:..:..")) {
							return mac;
						} else {
							return null;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 断开已连接的WiFi
	 * 
	 * @return
	 */
	public static boolean disconnectWifi(Context context) {
		boolean result = false;
		WifiInfo conncetedWiFi = getWiFiInfo(CydedexApp.getAppContext());
		if (conncetedWiFi == null) {
			return false;
		}
		WifiManager wifiManager = (WifiManager) CydedexApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
		// The current network is disabled before disconnecting. The result reflects only the
		// disconnect call.
		wifiManager.disableNetwork(conncetedWiFi.getNetworkId());
		result = wifiManager.disconnect();
		return result;
	}

	/*********************************************************/
	public static String inetAddressToString(int ipInt) {
		StringBuilder ipString = new StringBuilder();
		ipString.append(ipInt & 0xFF).append('.').append((ipInt >> 8) & 0xFF).append('.').append((ipInt >> 16) & 0xFF)
				.append('.').append((ipInt >> 24) & 0xFF).toString();
		return ipString.toString();
	}

	/*********************************************************/

	private static NetworkInfo getNetworkInfo(Context context) {
		NetworkInfo activeNetwork = null;
		ConnectivityManager mConnectivityManager = (ConnectivityManager) CydedexApp.getAppContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] allNetworkInfo = mConnectivityManager.getAllNetworkInfo();
		for (NetworkInfo info : allNetworkInfo) {
			if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
				activeNetwork = info;
				break;
			}
		}
		if (activeNetwork == null) {
			activeNetwork = mConnectivityManager.getActiveNetworkInfo();
		}
		return activeNetwork;

	}

	/**
	 * A missing or unreadable file yields an empty string, or whatever was read before the error.
	 */
	public static String read(String filePath, boolean isOnlyReadFirstLine) {
		StringBuilder strBuilder = new StringBuilder();
		FileReader fileReader = null;
		BufferedReader reader = null;
		try {
			fileReader = new FileReader(filePath);
			reader = new BufferedReader(fileReader);
			String line;
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line);
				if (isOnlyReadFirstLine) {
					break;
				}
				// The separator is appended after every line, including the last. For example,
				// "a\nb" becomes "a\r\nb\r\n". First-line mode adds no separator.
				strBuilder.append("\r\n");
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return strBuilder.toString();
	}

	public static boolean isEquals(Object s, Object t) {
		// Null-safe: two nulls are equal, and null never equals a non-null value.
		return s == null ? t == null : s.equals(t);
	}

	public static boolean isEqualsIgnoreCase(String s, String t) {
		return s == null ? t == null : s.equalsIgnoreCase(t);
	}

	public static boolean isEmpty(List<?> ls) {
		return ls == null || ls.isEmpty();
	}

	public static boolean isEmpty(Set<?> ls) {
		return ls == null || ls.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> ls) {
		return ls == null || ls.isEmpty();
	}

	public static <T> boolean isEmpty(T[] ls) {
		return ls == null || ls.length <= 0;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
	
	public static String getSubString(String str, int subcount)
	{
		String aTag = str;
		int maxCount = subcount - 3;
		if (!TextUtils.isEmpty(aTag))
		{
			if (aTag.length() > subcount)
			{
				// Keeps the first subcount - 2 characters and appends "...". For example, subcount
				// 10 on a 12-character string keeps 8 characters.
				aTag = aTag.substring(0, maxCount + 1) + "...";
			}
		}
		return aTag;
	}
	
	public static boolean IsNeedLogin(String aResult)
	{
		// Compares the result code with "1002", ignoring case.
		return !TextUtils.isEmpty(aResult)&&aResult.equalsIgnoreCase("1002");
	}
	
	public static boolean isEmail(String email) {
		boolean matches = false;
		try {
			// A null or empty email throws here; the exception is caught and the method returns
			// false. An address that starts with '_' is rejected before the regex runs.
			if (email.charAt(0) != '_') {
				String check = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";  
		                 Pattern regex = Pattern.compile(check);   
		                 Matcher matcher = regex.matcher(email);   
		                 matches = matcher.matches();  
			                 
				}
		} catch (Exception e) {
			e.printStackTrace();
			matches = false;
		}
		return matches;
	}

	/**
	 * 电话号码分隔（每5个数字一个空格）
	 * 
	 * @param originalNum
	 * @return
	 */
	public static String splitPhoneNum(String originalNum) {
		// Reversing first makes the groups count from the right. Each insert shifts later text by
		// one, hence the step of 5 for groups of four. The loop bound grows by one with each insert.
		// Example: "1234567890" becomes "12 3456 7890".
		StringBuilder strBuilder = new StringBuilder(originalNum);
		strBuilder.reverse();
		int length = strBuilder.length();
		for (int i = 4; i < length; i += 5) {
			strBuilder.insert(i, ' ');
			length++;
		}
		strBuilder.reverse();
		return strBuilder.toString();
	}

	/**
	 * 验证用户名是否合法（字母数字 下划线 汉字，6 - 50）
	 * 
	 * @return
	 */
	public static boolean userNameIsAvailable(String userName) {
		// Whole-string match of 6 to 50 ASCII letters, digits, underscores or CJK ideographs in
		// the range U+4E00 to U+9FA5. A null argument throws.
		return userName.matches("[a-zA-Z0-9_\u4e00-\u9fa5]{6,50}");
	}

	/**
	 * 验证密码是否合法（6到20 字母数字 特殊字符）
	 * 
	 * @return
	 */
	public static boolean pswIsAvailable(String password) {
		// The lookahead requires at least one letter, digit or underscore, and the length must be
		// 6 to 20 characters of any kind except line breaks. For example, "!!!!!!" fails while
		// "!!!!!a" passes.
		return password.matches("((?=.*\\w).{6,20})");
	}
	
	/**
	 * 获取手机当前语言
	 * @return
	 */
	public static String getLanguage(){
		String lan = Locale.getDefault().getLanguage();
		
		return lan;
	}
	
	/**
	 * 是否中文语言平台
	 * @return
	 */
	public static boolean isChineseLanguage(){
	
		// True for any locale whose language code is "zh", regardless of country.
		return getLanguage().equalsIgnoreCase("zh");
	}
	
	/**
	 * 检查指定包名的应用是否已安装
	 * @param packageName
	 * @return
	 */
	public static boolean checkPackageIntalled(String packageName) {		
		PackageInfo info = null;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which is mapped to false.
			info = CydedexApp.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
			e.printStackTrace();
		}
		return info != null;
	}
	
	/**
	 * rgb[]{r,g,b}转color
	 * @param rgb
	 * @return
	 */
	public static int getRgb2Color(int[] rgb){
		
		// The array needs at least three elements. Color.rgb sets alpha to 255.
		int color = Color.rgb(rgb[0], rgb[1], rgb[2]);
		
		return color;
	}
	
	/**
	 * color转rgb[]{r,g,b}
	 * @param color
	 * @return
	 */
	public static int[] getColor2Rgb(int color){
	
		int[] rgb = new int[3];
		// Alpha is discarded. For example, 0xFF336699 gives {51, 102, 153}.
		rgb[0] = (color & 0x00FF0000) >> 16;
		rgb[1] = (color & 0x0000FF00) >> 8;
		rgb[2] =  color & 0x000000FF;
		
		return rgb;
	}
	
	/**
	 * 数字单位转换，小于100000时，正常显示，超出范围显示**K
	 * @param param
	 * @return
	 */
	public static String unitConversion(int param ){
		String returnString = "";
		if(param < 100000){
			returnString = String.valueOf(param);
		}else{
			// Integer division truncates, so 123456 becomes "123k". Every value below 100000,
			// negatives included, is shown as is.
			returnString = String.valueOf((param/1000)) + "k";
		}
		return returnString;
	}
	
	 public static int degreeToFah(int degree)
	 {
	        // Rounds to the nearest degree. For example, 100 gives 212. Math.round returns a long,
	        // which is cast back to int.
	        return (int) Math.round(degree * 1.8d + 32);
	 }
	 
	 public static int fahTodegree(int degree)
	 {
	        // For example, 212 gives 100, and 70 gives round(21.11) = 21.
	        return (int) Math.round((degree - 32)  / 1.8d );
	 }
	 
	 public static int getTemperatureUnit(String devId)
	 {
		 // The preference key is the device id followed by "+pivot_temp_unit". A fallback chosen
		 // by language is returned but not saved.
		 int tempUnit = Profile.readInt(devId + "+pivot_temp_unit", Utils.TEMP_UNKNOW);
		 if (tempUnit == Utils.TEMP_UNKNOW)
		 {
			 if (Utils.isChineseLanguage())
			 {
				 //摄氏度
				 tempUnit = Utils.TEMP_DEGREE;
			 }
			 else
			 {
				 //华氏度
				 tempUnit = Utils.TEMP_FAHRENHEIT;
			 }
		 }
		 
		 return tempUnit;
	 }
	 
	 /*检查某个位是否有效*/
	 public static boolean isBitValid(int flags, int bit)
	 {
		 // The bit is a zero-based position. For example, flags 0b1000 with bit 3 gives true.
		 return (flags & (1 << bit)) != 0;
	 }
	 
	 /*设置某个位有效*/
	 public static int setBitValid(int flags, int value, int bit)
	 {
		 // Only ORs the shifted value in, so it can set bits but never clear them. A value wider
		 // than one bit sets several bits starting at the given position.
		 return (flags | (value << bit));
	 }
}
