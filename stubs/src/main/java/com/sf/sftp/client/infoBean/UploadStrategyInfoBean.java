// Stand-in for SF's SFTP client library (com.sf.sftp.*), which can't be had: where a file goes on the server and how.
package com.sf.sftp.client.infoBean;

public class UploadStrategyInfoBean {
    private boolean blMd5;
    private boolean blZipCompress;
    private boolean resume;
    private String strRemotePath;
    private String strRemoteFileName;

    public void setBlMd5(boolean blMd5) {
        this.blMd5 = blMd5;
    }

    public boolean isBlZipCompress() {
        return blZipCompress;
    }

    public void setBlZipCompress(boolean blZipCompress) {
        this.blZipCompress = blZipCompress;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public String getStrRemotePath() {
        return strRemotePath;
    }

    public void setStrRemotePath(String strRemotePath) {
        this.strRemotePath = strRemotePath;
    }

    public String getStrRemoteFileName() {
        return strRemoteFileName;
    }

    public void setStrRemoteFileName(String strRemoteFileName) {
        this.strRemoteFileName = strRemoteFileName;
    }
}
