/*
 * Callback through which a synchronisation process reports status text, progress, results and
 * upload size, and queries isCancel to learn whether to stop.
 */
package ims.mobile.common;

public interface SynchroListener {

    boolean isCancel();
    
    void setStatus(String title, String text); 
    void setSmallStatus (String title, String text);
    
    void setProgress(long val, long total);
    void setProgressFinished();
    void setDownloadProgress(long val, long total);
    
    void addResult(String title, String text, boolean isError);
    void incUploadSize(long size);
}
