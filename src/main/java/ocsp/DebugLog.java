package ocsp;

/**
 * logging helper
 *
 */
class DebugLog {
	
	// このビルドでは何も出力しない
	static void log(String str) {
	}
}
