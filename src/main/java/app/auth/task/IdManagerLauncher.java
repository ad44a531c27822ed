/*
 * Works with a separately installed ID manager app. It checks whether the package is installed,
 * hashes the app's signing certificates and matches them against a fixed list, reads the app's
 * version code, and opens URLs in its browser auth activity. checkService hands the availability
 * check to IdAuthTask and records the outcome in lastResult. requestUpdate binds to the app's
 * service and waits on readyQueue until onServiceConnected hands over the binder, then makes one
 * remote call and unbinds. URLs pass through rebuildUrl and then appendParams, and encodeParam
 * percent-encodes each value.
 */
package app.auth.task;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.nttdocomo.android.idmanager.IDimServiceAppCallbacks;
import com.nttdocomo.android.idmanager.IDimServiceAppService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class IdManagerLauncher {
	
	/**
	 * Used by openUrl, requestUpdate and appendParams' callers for startActivity, bindService and
	 * getPackageName; the static helpers take their own Context instead.
	 */
	private Context context;

	/**
	 * Capacity-one handoff. A callback adds a token when ready, and requestUpdate waits for it.
	 * add throws IllegalStateException if a token is already queued.
	 */
	private BlockingQueue<Object> readyQueue = new ArrayBlockingQueue<Object>(1);

	/**
	 * Digest name passed to MessageDigest.getInstance in signatureHash; its 32-byte output becomes
	 * 64 hex characters, the StringBuilder's initial capacity.
	 */
	private static String hashAlgorithm = "SHA-256";
	/**
	 * Hex digests that checkSignature accepts; each entry is lowercased again before comparing, so
	 * the case used here does not affect matching.
	 */
	private static final String[] knownSignatureHashes = { "cdcaa64bbda3b2adc4428f020fc2ba8b5521c11697d300a3641d2147235b92a6", "ba883fcaddfe7eb460403d5cb1b6ce1dfca4e91a3601464c8ab598a2f9a168fa", "b7679208e60545099f8b95ca0aa8e57cdb2df8277886d7998b643f101df95f84", "183ca68e27a2222fde2d463de7a16da3fcf1da808dfc42de1326c8f63f6194d3", "32d11f653567d12134eff62dd584d0201531acd2ff56ebe42a4f814bbbe8b4d9", "373725eda6c664b315d892faa35a26f38dd7e89d644775a1f7d4c96c51fbf60e" };


	/**
	 * Binder proxy published by onServiceConnected and cleared by onServiceDisconnected;
	 * requestUpdate calls it only after taking the ready token.
	 */
	private IDimServiceAppService idmService;

	/**
	 * Overwritten by every checkService call, including failures and rejected arguments.
	 */
	private IdManagerResult lastResult;

	private String protocolVersion;

	/**
	 * Set only when IdAuthTask reports the service unavailable; it starts at 0 and keeps the last
	 * failure code through later successful checks.
	 */
	private int detailCode = 0;

	/**
	 * Version code read by the last successful checkService; 0 when the package lookup failed.
	 */
	private long appVersionCode;

	/**
	 * Only the context assignment affects later calls.
	 */
	public IdManagerLauncher(Context context) {
		// The callbacks instance is constructed but not retained.
		new IDimServiceAppCallbacks.Stub() {
			@Override
			public void onCompleteGetOneTimePassword(int requestId, int result, String appId, String authToken, String protocolVersion) {}

			@Override
			public void onCompleteCheckService(int requestId, int result, String appId, String protocolVersion) {
				Logger.log("IDimServiceAppCallbacks#onCompleteCheckService ,result=" + result);
				// The protocol version from the check is kept, then one token releases a waiter.
				IdManagerLauncher.this.protocolVersion = protocolVersion;
				Logger.log("IDimServiceAppCallbacks#onCompleteCheckService ,protocolVersion=" + IdManagerLauncher.this.protocolVersion);
				IdManagerLauncher.this.readyQueue.add(new Object());
			}

			@Override
			public void onCompleteGetAuthToken(int requestId, int result, String appId, String authToken, String protocolVersion) {}

			@Override
			public void onCompleteGetIdStatus(int requestId, int result, String appId, boolean firstStatus, boolean secondStatus, boolean thirdStatus) {}

			@Override
			public void onCompleteRegistService(int requestId, int result) {}
		};
		this.context = context;
	}

	/**
	 * Concatenates the byte encodings of all signatures in array order, digests them with
	 * hashAlgorithm and returns uppercase hex, or null on a stream or digest error.
	 */
	public static String signatureHash(Signature[] sgnt) {
		try {
			// With a null or empty array each pass sleeps 20 ms, so after 500 passes (about 10 s)
			// it returns null; a non-empty array returns on the first pass because the reference
			// never changes.
			for (int i = 0; i < 500; ++i) {
				if (sgnt == null || sgnt.length == 0) {
					try {
						Thread.sleep(20L);
					} catch (InterruptedException e) {
						Logger.log("interrupted exception");
					}
				} else {
					final ByteArrayOutputStream bOut = new ByteArrayOutputStream();

					for (Signature currentSign : sgnt) {
						bOut.write(currentSign.toByteArray());
					}

					byte[] bytes = bOut.toByteArray();

					MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
					byte[] digest = md.digest(bytes);

					final StringBuilder sbuf = new StringBuilder(64);

					for (byte b : digest) {
						// %02X pads each byte to two uppercase digits, so the byte 0x0A becomes
						// "0A".
						sbuf.append(String.format("%02X", b));
					}

					Logger.log("Succeeded to String");
					return sbuf.toString();
				}
			}

			Logger.log("Signature is null or Signature length is zero");
			return null;
		} catch (IOException e) {
			Logger.log("IOException");
			return null;
		} catch (NoSuchAlgorithmException e) {
			Logger.log("No Such Algorithm Exception");
			return null;
		}
	}

	/**
	 * Appends each entry as key=value with the value percent-encoded, starting with ? unless url
	 * already has one and with & after that; url "a?x=1" and {y: "b c"} give "a?x=1&y=b%20c". Keys
	 * are not encoded, entry order is the map's iteration order, an empty map returns url
	 * unchanged, and a null or empty url gives "".
	 */
	private String appendParams(String url, Map<String, String> sortedParams) {
		if (url == null || url.length() < 1) {
			return "";
		}

		if (!sortedParams.isEmpty() && sortedParams.size() >= 1) {
			StringBuffer sb = new StringBuffer(url);
			boolean isFirst = true;
			if (url.indexOf("?") != -1) {
				isFirst = false;
			}
        
        
			for (Map.Entry entry : sortedParams.entrySet()) {
				String value = (String)entry.getValue();
				value = encodeParam(value);
				
				// A null here means encodeParam failed, or the map value was itself null, since
				// encodeParam returns null input unchanged; either way the whole result is "".
				if (value == null) {
					return "";
				}

				sb.append(isFirst ? "?" : "&").append(entry.getKey()).append("=").append(value);
				isFirst = false;
			}

			return sb.toString();
		} else {
			return url;
		}
	}

	/**
	 * Keeps everything before the first ? and rebuilds the query from the decoded parameters. A
	 * name that repeats keeps only its first value. The data value is encoded here and again in
	 * appendParams, with appRequest placed between the two steps. For data "a b" and appRequest
	 * "p", the value becomes "a%20b", then "pa%20b", then "pa%2520b". Every other parameter is
	 * encoded once.
	 */
	private String rebuildUrl(String urlString, String appRequest) {
		Uri uri = Uri.parse(urlString);
		
		String filteredUrl;
		Set paramSet;
		Iterator it;
		HashMap sortedParams;
		if (urlString.indexOf("?") != -1) {
			filteredUrl = urlString.substring(0, urlString.indexOf("?"));
		} else {
			filteredUrl = urlString;
		}

		
		paramSet = uri.getQueryParameterNames();
		sortedParams = new HashMap();
		it = paramSet.iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			String value;
			if ("data".equals(key)) {
				value = encodeParam(uri.getQueryParameter(key));
				if (value == null) {
					return "";
				}

				if (appRequest != null) {
					value = appRequest + value;
				}
			} else {
				value = uri.getQueryParameter(key);
			}

			sortedParams.put(key, value);
		}

		return appendParams(filteredUrl, sortedParams);
	}

	/**
	 * Form-encodes as UTF-8, then escapes the characters URLEncoder leaves bare (- . * _) and
	 * turns + (a space) into %20. For example "a-b c" goes to "a-b+c" and then to "a%2Db%20c". A
	 * literal + was already %2B, so it is unaffected. Null or empty input is returned as is.
	 */
	private String encodeParam(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		
		String encodedStr = str;
        
		try {
			encodedStr = URLEncoder.encode(str, "UTF-8");
			encodedStr = encodedStr.replace("-", "%2D").replace(".", "%2E").replace("*", "%2A").replace("+", "%20").replace("_", "%5F");
		} catch (UnsupportedEncodingException e) {
			encodedStr = null;
		}
        
		return encodedStr;
    }

	/**
	 * True when the package manager knows the ID manager package, false when the lookup throws
	 * NameNotFoundException.
	 */
	public static boolean isInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// Only the NameNotFoundException outcome matters.
			pm.getApplicationInfo("com.nttdocomo.android.idmanager", PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException ex) {}
		return false;
	}

	/**
	 * Returns 0 when the SHA-256 of the installed package's signers matches a knownSignatureHashes
	 * entry. It returns 1 when the package is not found or a NullPointerException occurs, and 2
	 * when package info or signatures are missing or nothing matches.
	 */
	public static int checkSignature(Context context) {
		try {
			PackageInfo packageInfo = null;
			final String packageName = "com.nttdocomo.android.idmanager";
        
			// GET_SIGNING_CERTIFICATES and PackageInfo.signingInfo exist from API 28; older
			// releases fill the signatures field instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
			} else {
				packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			}
        
			if (packageInfo == null) {
				Logger.log("package info is empty");
				return 2;
			} else {
				String signatureHash;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					final SigningInfo signingInfo = packageInfo.signingInfo;
					final Signature[] signatures = signingInfo.getApkContentsSigners();
					if (signatures == null) {
						Logger.log("signature is empty");
						return 2;
					}
        		
					if (signatures.length == 0) {
						Logger.log("The length of the signature is zero");
						return 2;
					}
        		
					signatureHash = signatureHash(signatures).toLowerCase();
        		
					if (signatureHash.isEmpty()) {
						Logger.log("return value is null");
						return 2;
					}
				} else {
					Signature[] signatures = packageInfo.signatures;
					if (signatures == null) {
						Logger.log("signature is empty");
						return 2;
					}
        		
					if (signatures.length == 0) {
						Logger.log("The length of the signature is zero");
						return 2;
					}

					signatureHash = signatureHash(signatures);
					if (signatureHash == null) {
						Logger.log("return value is null");
						return 2;
					}

					signatureHash = signatureHash.toLowerCase();
				}
        		
				// signatureHash produces uppercase hex, so both sides are compared in lowercase.
				for (String hash : knownSignatureHashes) {
					if (hash.toLowerCase().equals(signatureHash)) {
						Logger.log("Succeeded");
						return 0;
					}
				}     
        
				Logger.log("Signature is not found");
				return 2;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.log("not installed");
			return 1;
		} catch (NullPointerException e) {
			Logger.log("not installed");
			return 1;
		}
	}
	
	/**
	 * Uses the long version code on API 28 and later and the int field before that; returns 0 when
	 * the package is not installed.
	 */
	public static long getVersionCode(Context context) {
		PackageManager pkgManager = context.getPackageManager();
		try {
			PackageInfo info = pkgManager.getPackageInfo("com.nttdocomo.android.idmanager", 0);
			long versionCode;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				versionCode = info.getLongVersionCode();
			} else {
				versionCode = info.versionCode;
			}
			Logger.log("VersionCode = " + versionCode);
			
			return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public String extractUrl(Intent intent) {
		if (intent == null) {
			return "";
		}

		Uri uri = intent.getData();
		if (uri == null) {
			return "";
		}
			
		Set paramSet = uri.getQueryParameterNames();
		Map sortedParams = new HashMap();
		Iterator it = paramSet.iterator();
		String url = null;

		while (it.hasNext()) {
			String key = (String) it.next();
			if ("url".equals(key)) {
				url = uri.getQueryParameter(key);
				continue;
			}

			sortedParams.put(key, uri.getQueryParameter(key));
		}

		return this.appendParams(url, sortedParams);
	}

	/**
	 * Opens the given URL in the ID manager's browser auth activity.
	 *
	 * @param urlString URL to open
	 * @param appRequest prefix for the encoded "data" parameter, or null
	 * @return true if the activity was started
	 */
	public boolean openUrl(String urlString, String appRequest) {
		if (urlString == null) {
			return false;
		}

		// An empty result means some parameter could not be encoded, which counts as failure.
		String url = this.rebuildUrl(urlString, appRequest);
		if ("".equals(url)) {
			return false;
		}
		
		Intent intent;
		
		try {
			// An "intent:" URI becomes the intent it describes; any other URL becomes a VIEW intent
			// on that data.
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			return false;
		}

		// The explicit class name sends the intent only to the ID manager's auth activity,
		// whatever the URL's scheme; the extra carries this app's package name.
		intent.addCategory("android.intent.category.BROWSABLE");
		intent.setClassName("com.nttdocomo.android.idmanager", "com.nttdocomo.android.idmanager.activity.DocomoIdBrowserAuthActivity");
		intent.putExtra("com.android.browser.application_id", this.context.getPackageName());

		try {
			this.context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * The context argument, not the field, is used for IdAuthTask and the version lookup. A null
	 * or empty clientId or userAgent, a negative sdkVersion or launchMode, or a null context gives
	 * FAILURE with code 9021. An unavailable service gives FAILURE with the task's code and error.
	 * Otherwise the result is SUCCESS, with the user agent as its detail.
	 */
	public IdManagerResult checkService(String clientId, String userAgent, int sdkVersion, int launchMode, Context context)
			throws RemoteException, InterruptedException {
		if (clientId != null && !clientId.isEmpty() && userAgent != null && !userAgent.isEmpty() && sdkVersion >= 0 && launchMode >= 0 && context != null) {
			IdAuthTask taskAuth = new IdAuthTask(context, clientId, sdkVersion, launchMode);
			if (!taskAuth.isServiceAvailable()) {
				Logger.log("checkService = fail");
				// A failed check stores the task's error code as detailCode.
				this.detailCode = taskAuth.getErrorCode();
				Logger.log("detailCode = " + this.detailCode);
				this.lastResult = ResultFactory.failure(taskAuth.getErrorCode(), taskAuth.getError());
				return this.lastResult;
			} else {
				Log.v("checkService:", "ok");
				this.appVersionCode = getVersionCode(context);
				Logger.log("versionCode = " + this.appVersionCode);
				// From version 18300 on, the detail gets a version suffix: userAgent "u" becomes
				// "u/DCMauthoption:18300/".
				if (this.appVersionCode < 18300L) {
					this.lastResult = new IdManagerResult(IdManagerResult.Status.SUCCESS, taskAuth.getErrorCode(), taskAuth.getError(), userAgent);
				} else {
					String userAgentWithAppVersion = userAgent + "/DCMauthoption:" + this.appVersionCode + "/";
					this.lastResult = new IdManagerResult(IdManagerResult.Status.SUCCESS, taskAuth.getErrorCode(), taskAuth.getError(), userAgentWithAppVersion);
				}
        		
				return this.lastResult;
			}
		} else {
			this.lastResult = ResultFactory.failure(9021, new NullPointerException());
			Logger.log("ERROR = ILLEGAL_PARAM");
			return this.lastResult;
		}
	}
	
	/**
	 * Binds to the ID manager service and passes it the version "major.minor" and the given package
	 * name.
	 *
	 * @param major major version number
	 * @param minor minor version number
	 * @param packageName package name passed to the service
	 * @throws RemoteException if the service call fails
	 */
	public void requestUpdate(int major, int minor, String packageName) throws RemoteException {
		// Returns without binding when the package is absent.
		if (!isInstalled(this.context)) {
			return;
		}
        
		Intent intent = new Intent();
		intent.setClassName("com.nttdocomo.android.idmanager", "com.nttdocomo.android.idmanager.DimServiceAppService");
		// bindService returns at once; the binder arrives later through connection, which adds the
		// token polled below.
		boolean bound = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);

		try {
			// Blocks for up to 30 s until onServiceConnected adds its token; a refused bind or no
			// token in that time does nothing, as when the package is not installed.
			if (!bound || this.readyQueue.poll(30000L, TimeUnit.MILLISECONDS) == null) {
				return;
			}
        
			// Each part is zero-padded to at least two digits: major 1 and minor 5 give "01.05",
			// while 123 stays "123".
			String protocolVersion = String.format("%1$02d", major) + "." + String.format("%1$02d", minor);
			Logger.log("protocolVersion = " + protocolVersion);
			// A RemoteException from this call propagates after the finally block has unbound.
			this.idmService.requestUpdate(protocolVersion, packageName);
		} catch (InterruptedException e) {
			Logger.log("interrupted");
			return;
		} finally {
			// Unbinds after the single call, whatever its outcome, so each requestUpdate binds
			// again.
			this.context.unbindService(this.connection);
		}
	}

	/**
	 * Shared by every requestUpdate call. Because idmService is set before the token is added, a
	 * thread that takes the token from the BlockingQueue sees the binder.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			IdManagerLauncher.this.idmService = IDimServiceAppService.Stub.asInterface(service);
			IdManagerLauncher.this.readyQueue.add(new Object());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			IdManagerLauncher.this.idmService = null;
		}
	};
	
}
