/*
 * Moves files between this host and an SFTP server through the sftp client library, and zips or
 * unzips local files. Uploads go straight through SftpClientManager after pointing it at the ESB
 * properties file named in system configuration. Downloads build an upload strategy, nest it in a
 * download strategy aimed at the local download folder, and retry the transfer. A static map from
 * thread to client holds clients registered through setEsbConfigResourceFile, and each download
 * attempt clears the current thread's entry when it ends.
 */
package com.sf.module.esb.util;

import com.sf.module.esb.dto.InParam;
import com.sf.sftp.client.ISftpClient;
import com.sf.sftp.client.SftpClientManager;
import com.sf.sftp.client.infoBean.DownloadStrategyInfoBean;
import com.sf.sftp.client.infoBean.UploadStrategyInfoBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * <p>Title: SFTP 公共工具类</p>
 * <p>Description: SFTP 公共工具类</p>
 */

public class SftpTools {
    private static final Logger LOG = Logger.getLogger(SftpTools.class.getName());

    /**
     * Chunk size in bytes for copying stream data in zip and unzip.
     */
    private static final int BUFFER = 2048;

    /**
     * Resolved once when the class loads, from the Unix or Windows key depending on the file
     * separator; later configuration changes do not alter it.
     */
    private static String ESB_DOWNLOAD_PATH = ToolsUtils.getEsbDownloadPath();

    /**
     * Cache filled lazily by getEsbConfigResourceFile.
     */
    private static String esbConfigResourceFile = null;

    /**
     * A plain HashMap shared by all threads. Entries are added only in setEsbConfigResourceFile
     * and removed only in releaseSftpClientMap.
     */
    private static Map<Thread, ISftpClient> sftpClientMap = new HashMap<Thread, ISftpClient>();

    /**
     * Counts retries after the first attempt, so downFile makes at most four attempts.
     */
    private static final int TRY_LIMIT = 3; // 重试次数
    /**
     * 发送文件到SFTP Server
     * @param file
     * @param remotePath
     * @return
     */
    public static UploadStrategyInfoBean sendFile(File file,String remotePath) {
        // 定义上传策略信息
        UploadStrategyInfoBean uploadStrategyInfo = new UploadStrategyInfoBean();
        // 初始化文件上传策略
        uploadStrategyInfo.setBlMd5(false); // md5校验
        uploadStrategyInfo.setBlZipCompress(false); // 文件不需要压缩, true 表示压缩，false 表示不压缩
        uploadStrategyInfo.setResume(true); // 是否支持断点续传
        uploadStrategyInfo.setStrRemotePath(remotePath);
        String  esbProp = ToolsUtils.getConfig("esb.properties.path");
        // The manager is pointed at the configured properties file before a client is requested.
        // The method returns the strategy bean it built, not a transfer result, so an upload
        // problem shows up only as an exception from upload.
        SftpClientManager.setEsbConfigResourceFile(esbProp);
        // 定义上传对象，封装上传策略信息
        ISftpClient sftpClient = SftpClientManager.getSftpClient();
        sftpClient.upload(file, uploadStrategyInfo);

        return uploadStrategyInfo;
    }
    /**
     * 删除指定文件
     * @param files
     */
    public void deleteFiles(File[] files) {
        // A null or empty array does nothing. The boolean result of delete is not examined.
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                file.delete();
            }
        }
    }
    /**
     * 压缩文件到指定位置
     * @param files
     * @param zipPath
     */
    public void zip(File[] files, String zipPath) throws IOException {
        try (FileOutputStream dest = new FileOutputStream(zipPath);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
            BufferedInputStream origin = null;
            byte data[] = new byte[BUFFER];
            for (int i = 0; i < files.length; i++) {
                try (FileInputStream fi = new FileInputStream(files[i])) {
                    origin = new BufferedInputStream(fi, BUFFER);
                    // Entries are named by file name only, so the archive is flat. Two inputs with
                    // the same name in different folders make putNextEntry throw a ZipException
                    // for the duplicate entry.
                    ZipEntry entry = new ZipEntry(files[i].getName());
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The error is printed and rethrown, and try-with-resources still closes both output
            // streams.
            throw e;
        }
    }

    public static void main(String[] args) {
        unzip();
    }
    /**
     * 从 Sftp Server 下载文件,并返回下载的文件列表
     * @return
     */
    public  static List<File> downFile(InParam inParam)
            throws Exception {
        List<File> fileList = null;
        LOG.info(HcmLogger.packageMsg("SFTP download file,filePath: " + inParam.getFilePath()
                +" fileName: "+inParam.getFileName()+" dataType: "+inParam.getDataType()
                +" timestamp: "+inParam.getTimestamp()));
        LOG.info(HcmLogger.packageMsg("ESB_DOWNLOAD_PATH: " + ESB_DOWNLOAD_PATH));
        /** 压缩标识 */
        boolean blZipCompress = "true".equals(inParam.getIsZip());
        /** 是否MD5校验 */
        boolean blMd5 = false;
        /** 远端文件路径 */
        String strRemotePath = inParam.getFilePath();
        /** 远端文件名称 */
        String strRemoteFileName = inParam.getFileName();
        // 定义上传策略信息
        UploadStrategyInfoBean uploadStrategyInfo = new UploadStrategyInfoBean();
        uploadStrategyInfo.setBlMd5(blMd5);
        uploadStrategyInfo.setStrRemotePath(strRemotePath);
        uploadStrategyInfo.setStrRemoteFileName(strRemoteFileName);
        uploadStrategyInfo.setBlZipCompress(blZipCompress);
        // 定义下载策略信息
        DownloadStrategyInfoBean downloadStrategyInfo = new DownloadStrategyInfoBean();
        // The download strategy carries the remote path, file name and compression flag through
        // the nested upload strategy.
        downloadStrategyInfo.setUploadStrategyInfo(uploadStrategyInfo);
        // 下载文件输出路径
        downloadStrategyInfo.setDownloadPath(ESB_DOWNLOAD_PATH);

        // 定义上传对象，封装上传策略信息
        ISftpClient sftpClient = null;
        String esbConfigResourceFile = getEsbConfigResourceFile();
        // The global path is pushed to the manager only when it is configured;
        // getSftpClient(inParam) may still pick a per-request path.
        if (esbConfigResourceFile != null && !"".equals(esbConfigResourceFile)) {
            SftpClientManager.setEsbConfigResourceFile(esbConfigResourceFile);
        }
        LOG.info(HcmLogger.packageMsg("find ESBInfo.properties path config:"+esbConfigResourceFile));
        boolean isSuccess = false;
        int trytime = 0;
        // Trace: trytime goes 1, 2, 3, 4. A failure at 1–3 sleeps one minute and loops, while a
        // failure at 4 exceeds TRY_LIMIT and rethrows, giving up to four attempts and three
        // minutes of waiting.
        while (!isSuccess && trytime <=TRY_LIMIT ) {
            trytime++;
            try {
                sftpClient = getSftpClient(inParam);
                if(sftpClient==null ){
                    String msg  = "get sftpClient error,download sftp files fail!";
                    LOG.info(HcmLogger.packageMsg(msg));
                    // Forcing trytime past TRY_LIMIT makes the catch block rethrow at once, so a
                    // missing client is neither retried nor waited on.
                    trytime = 4;
                    throw new Exception(msg);
                }
                fileList = sftpClient.downLoad(downloadStrategyInfo);
                isSuccess = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                if(trytime > TRY_LIMIT ){
                    String errorMsg = (ex.getMessage()==null)?"":ex.getMessage();
                    LOG.info(HcmLogger.packageMsg("SftpClient downLoad  Error:"+errorMsg));
                    throw ex;
                }
                // 出现异常，1分钟再试
                Thread.sleep(1000 * 60);
            } finally {
                // Runs after every attempt, including a final failing one, and removes any client
                // this thread registered through setEsbConfigResourceFile.
                releaseSftpClientMap();
            }
        }
        return fileList;
    }
    /**
     * 将固定路径下的zip文件解压到本地目录
     */
    public static void unzip() {

        try {
            // Reads one archive at a fixed location and writes every entry under a fixed folder.
            // Errors are only printed, so callers, including main, never see them.
            String fileName = "D:/temp/down/HR_EMP_ECD_20140731094236_035.xml_.zip";
            String filePath = "D://temp//down//";
            ZipFile zipFile = new ZipFile(fileName);
            Enumeration<?> emu = zipFile.entries();
            while (emu.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) emu.nextElement();

                if (entry.isDirectory()) {
                    // Entry names may contain folders; they are joined onto filePath, and any
                    // missing parent folder is created before a file entry is written.
                    new File(filePath + entry.getName()).mkdirs();
                    continue;
                }
                BufferedInputStream bis = new BufferedInputStream(zipFile
                        .getInputStream(entry));
                File file = new File(filePath + entry.getName());
                File parent = file.getParentFile();
                if (parent != null && (!parent.exists())) {
                    parent.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);

                int count;
                byte data[] = new byte[BUFFER];
                while ((count = bis.read(data, 0, BUFFER)) != -1) {
                    bos.write(data, 0, count);
                }
                bos.flush();
                bos.close();
                bis.close();
            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static String getEsbConfigResourceFile() {
        // Repeats the configuration lookup on every call until it gives a non-empty value, then
        // keeps returning the cached one.
        if (esbConfigResourceFile == null || "".equals(esbConfigResourceFile)) {
            esbConfigResourceFile =  ToolsUtils.getConfig("esb.properties.path");
        }
        return esbConfigResourceFile;
    }

    private static void releaseSftpClientMap() {
        Thread currentThread = Thread.currentThread();
        if (sftpClientMap.containsKey(currentThread)) {
            sftpClientMap.remove(currentThread);
        }
    }

    /**
     * Returns the client registered for the current thread. If none exists, it first registers one
     * with the default properties path and the SAP client type.
     */
    private static ISftpClient getSftpClient() {
        ISftpClient sftpClient = null;
        Thread currentThread = Thread.currentThread();
        if (sftpClientMap.containsKey(currentThread)) {
            sftpClient = sftpClientMap.get(currentThread);
        } else {
            setEsbConfigResourceFile( "", "",currentThread);
            sftpClient = sftpClientMap.get(currentThread);
        }
        return sftpClient;
    }
    
    /**
     * Per-request settings win: an empty client type means the SAP type, and an empty properties
     * path means the global one. A path that is relative or does not exist is replaced with an
     * empty string before the manager is asked for an instance.
     */
    private static ISftpClient getSftpClient(InParam inParam) {
        String esbClientType = inParam.getEsbClientType();
        String esbConfigResourceFile = inParam.getEsbInfoPropPath();
        if(esbClientType==null || "".equals(esbClientType)) {
            // 构建 sapClient 信息
            esbClientType = SftpClientManager.SAP_CLIENT_TYPE;      
        }
        if(esbConfigResourceFile==null || "".equals(esbConfigResourceFile)) {
            // 采用全局的properties 连接配置文件路径
            esbConfigResourceFile = getEsbConfigResourceFile();      
        }
        // 判断路径是否合法
        File file = new File(esbConfigResourceFile);
        if(!file.isAbsolute() || !file.exists()) {
            esbConfigResourceFile = "";
        }
        
        return SftpClientManager.getSftpClientInstance( esbConfigResourceFile, esbClientType);
    }

    public static void setEsbConfigResourceFile(String esbConfigResourceFile,
            String esbClientType,Thread thread) {
        if (esbConfigResourceFile == null || "".equals(esbConfigResourceFile)) {
            esbConfigResourceFile = ToolsUtils.getConfig("esb.properties.path");
        }
        if (esbClientType == null || "".equals(esbClientType)) {
            // 构建 sapClient 信息
            esbClientType = SftpClientManager.SAP_CLIENT_TYPE;
        }
        if (thread == null) {
            thread = Thread.currentThread();
        }
        // Registration happens once per thread. Later calls with another path or type leave the
        // existing client in place until releaseSftpClientMap removes it.
        if (!sftpClientMap.containsKey(thread)) {
            ISftpClient sftpClient = SftpClientManager.getSftpClientInstance(
                           esbConfigResourceFile, esbClientType);
            sftpClientMap.put(thread, sftpClient);
        }
    }
}
