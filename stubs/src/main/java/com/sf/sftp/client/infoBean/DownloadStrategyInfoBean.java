// Stand-in for SF's SFTP client library (com.sf.sftp.*), which can't be had: which remote files to fetch and where to put them.
package com.sf.sftp.client.infoBean;

public class DownloadStrategyInfoBean {
    private UploadStrategyInfoBean uploadStrategyInfo;
    private String downloadPath;

    public UploadStrategyInfoBean getUploadStrategyInfo() {
        return uploadStrategyInfo;
    }

    public void setUploadStrategyInfo(UploadStrategyInfoBean uploadStrategyInfo) {
        this.uploadStrategyInfo = uploadStrategyInfo;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
