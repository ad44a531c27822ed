package app.net.webfile;

/**
 * ファイルダウンロードに関する例外用クラス
 */
public class WebFileException extends Exception {
    /**
     * Failure kinds passed to WebFileCallback. The code -1 is used when no HTTP status applies.
     */
    public enum ErrorType{
        HTTP,
        WEB_API,
        IO_EXCEPTION,
        JSON_EXCEPTION,
        SSLCERT_CHECK,
        OTHER,
    }
    /**
     * WebFileExceptionクラス。
     * @param code エラーコード
     */
    public WebFileException(ErrorType type, int code){

    }
}
