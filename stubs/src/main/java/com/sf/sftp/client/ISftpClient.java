// Stand-in for SF's SFTP client library (com.sf.sftp.*), which can't be had.
package com.sf.sftp.client;

import com.sf.sftp.client.infoBean.DownloadStrategyInfoBean;
import com.sf.sftp.client.infoBean.UploadStrategyInfoBean;

import java.io.File;
import java.util.List;

public interface ISftpClient {

    List<File> downLoad(DownloadStrategyInfoBean downloadStrategyInfo);

    void upload(File file, UploadStrategyInfoBean uploadStrategyInfo);
}
