package app.net.webfile;

/**
 * ダウンロードするときの成功、失敗のコールバッククラス
 */
public interface WebFileCallback {
    /**
     * ファイルのダウンロードが完了したときに呼ばれる。
     * @param result　結果のJSON
     * @param error　失敗のけっか
     */
    void onComplete(String result, WebFileException error);

}
