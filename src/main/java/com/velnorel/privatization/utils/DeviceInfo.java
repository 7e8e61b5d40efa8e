/*
 * Gathers device and app details: app version from the PackageManager, a device identifier, the
 * model, the wlan0 MAC address, the current IP address, a process name read from /proc, and the
 * screen width. Each lookup is independent and keeps no state; caught failures map to fallbacks
 * such as the default version fields, "unknown", an empty string or null.
 */
package com.velnorel.privatization.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 设备信息类.
 * 
 */
public class DeviceInfo {
	
	/**
	 * Fallbacks returned only when the app's own package cannot be found.
	 */
	private static String defaultVersionName = "5.4.0_1847";
	private static int defaultVersionCode = 1847;

	public static String getVersionName(Context context) {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			version = defaultVersionName;
		}
		return version;
	}

	public static int getVersionCode(Context context) {
		int version = 1;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			version = defaultVersionCode;
		}
		return version;
	}

	// 获取设备序列号
	public static String getDeviceSerial(Context context) {
		// Below API 26 the result is Build.SERIAL; from API 26 it is BRAND-MODEL-id built from
		// Build fields and the ANDROID_ID setting, so brand "b", model "m" and id "42" give
		// "b-m-42".
		String serial = "";
		Build b = new Build();
		serial = b.SERIAL;

		if (Build.VERSION.SDK_INT >= 26) {
			serial = "";
			String deviceId = "";
			deviceId = Settings.System.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			serial = Build.BRAND + "-" + Build.MODEL + "-" + deviceId;
		}
		return serial;
	}
	
	// 获取设备名称
	public static String getDeviceModel() {
		String DeviceName = "";
		Build b = new Build();
		DeviceName = b.MODEL;
		LogUtils.log("DeviceName", DeviceName);
		return DeviceName;
	}

	// 获取wlan的Mac地址
	public static String getWlanMacAddress() {

		// Stays "unknown" when no interface is named wlan0 or listing interfaces throws; a wlan0
		// without a hardware address returns an empty string instead.
		String macAddress = "unknown";
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase("wlan0")){
					continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac==null){
					return "";
				}
				StringBuilder buf = new StringBuilder();
				// %02X prints each byte as unsigned two-digit hex, so bytes 0x0A and -1 give
				// "0A:FF:", and the trailing colon is then removed.
				for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
				if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
				macAddress = buf.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return macAddress;
	}

	/**
	 * 获取当前网络的IP地址.
	 * @param context 上下文
	 * @return IP地址
	 */
	public static String getIpAddress2(Context context){	
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo_GPRS = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo activeNetInfo_WIFI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		
			// Mobile data is checked first and wins when both report connected; the mobile address
			// comes from scanning interfaces, the Wi-Fi one from WifiManager's int form.
			boolean flag = activeNetInfo_GPRS != null && activeNetInfo_GPRS.isConnected();//通过getNetworkInfo（int type）来返回指定类型的数据连接状态，ConnectivityManager.TYPE_MOBILE表示GPRS
		 	String ip = "";  	
			if(flag)//是否处于可连接状态
			{
				ip = getLocalIpAddress(context);
	            LogUtils.d("getIpAddress", "本地ip----" + ip);
			}else{
				flag = activeNetInfo_WIFI != null && activeNetInfo_WIFI.isConnected();//通过getNetworkInfo（int type）来返回指定类型的数据连接状态，ConnectivityManager.TYPE_WIFI表示wifi连接
				if(flag)
				{
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					ip = intToIp(wifiInfo.getIpAddress());	
	        		LogUtils.d("getIpAddress", "wifi_ip地址为----" + ip);
				}				
			}			
			// When StringUtils.isEmpty reports no address, a fixed placeholder message is returned
			// instead.
			return StringUtils.isEmpty(ip) ? "未获取到IP地址" : ip;	
	}
    
    /**
     * Returns the first non-loopback address that InetAddressUtils accepts as IPv4, in interface
     * enumeration order, or an empty string if none is found or listing throws SocketException.
     */
    public static String getLocalIpAddress(Context context)  
    {  
        try  
        {  
            for (Enumeration<NetworkInterface> stuff = NetworkInterface.getNetworkInterfaces(); stuff  
                    .hasMoreElements();)  
            {  
                NetworkInterface cur = stuff.nextElement(); 
              
                for (Enumeration<InetAddress> cads = cur.getInetAddresses(); cads.hasMoreElements();)  
                {  
                    InetAddress cad = cads.nextElement();  
                    
                    if (cad.isLoopbackAddress())  
                    {  
                        continue;  
                     
                    }
                    String ipv4 = cad.getHostAddress();  
                    if(InetAddressUtils.isIPv4Address(ipv4)){
                    	LogUtils.d("getLocIpAddress", "ipv4----" + ipv4);
                    	return(ipv4);
                    }  
                   
                }  
            }  
        }  
        catch (SocketException ex)  
        {  
        	LogUtils.d("getLocIpAddress", ex.toString());  
        }   
        return "";
    }
    
    
    public static String intToIp(int ip){

		StringBuilder buffer = new StringBuilder();

		buffer.append((ip & 0xff)).append(".");
		buffer.append(((ip >> 8) & 0xff)).append(".");
		buffer.append(((ip >> 16) & 0xff)).append(".");
		buffer.append(((ip >> 24) & 0xff));
	
		return buffer.toString();
	}
	
	/**
	 * Get the current Processure Name.
	 * @param pid Represents the current Process ID may be gotten by calling android.os.Process.myPid()
	 * @return Current Processure Name
	 */
	// 根据指定ID获取进程名
	public static String getProcessName(int pid) {
	    BufferedReader reader = null;
	    try {
	        // cmdline holds NUL-separated arguments, and trim strips leading and trailing
	        // characters up to U+0020, NUL included; an empty file makes readLine return null,
	        // which is passed back, any Throwable yields null, and finally closes the reader on
	        // every path.
	        reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
	        String processName = reader.readLine();
	        if (!TextUtils.isEmpty(processName)) {
	            processName = processName.trim();
	        }
	        return processName;
	    } catch (Throwable throwable) {
	        throwable.printStackTrace();
	        return null;
	    } finally {
	        try {
	            if (reader != null) {
	                reader.close();
	            }
	        } catch (IOException exception) {
	            exception.printStackTrace();
	        }
	    }
	}

	/**
	 * 获取屏幕宽度.
	 * 
	 * @param ctx
	 * @return
	 */
	public static int getScreenWidth(Activity ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
