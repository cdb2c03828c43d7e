// Stand-in for SF's SFTP client library (com.sf.sftp.*), which can't be had: transfers for real over SFTP with JSch.
package com.sf.sftp.client;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.sf.sftp.client.infoBean.DownloadStrategyInfoBean;
import com.sf.sftp.client.infoBean.UploadStrategyInfoBean;
import com.sf.sftp.core.exception.SfSftpESBHostConnectionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class JschSftpClient implements ISftpClient {

    private final Properties esbInfo;

    JschSftpClient(Properties esbInfo) {
        this.esbInfo = esbInfo;
    }

    private ChannelSftp connect() {
        try {
            Session session = new JSch().getSession(esbInfo.getProperty("sftp.user"), esbInfo.getProperty("sftp.host"),
                    Integer.parseInt(esbInfo.getProperty("sftp.port", "22")));
            session.setPassword(esbInfo.getProperty("sftp.password"));
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(30000);
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(30000);
            return channel;
        } catch (Exception e) {
            throw new SfSftpESBHostConnectionException("can't connect to SFTP server " + esbInfo.getProperty("sftp.host")
                    + ":" + esbInfo.getProperty("sftp.port") + ": " + e.getMessage(), e);
        }
    }

    private static void disconnect(ChannelSftp channel) {
        try {
            channel.getSession().disconnect();
        } catch (Exception e) {
            channel.disconnect();
        }
    }

    @Override
    public List<File> downLoad(DownloadStrategyInfoBean downloadStrategyInfo) {
        UploadStrategyInfoBean strategy = downloadStrategyInfo.getUploadStrategyInfo();
        File downloadDir = new File(downloadStrategyInfo.getDownloadPath());
        List<File> files = new ArrayList<File>();
        ChannelSftp channel = connect();
        try {
            downloadDir.mkdirs();
            List<ChannelSftp.LsEntry> entries = new ArrayList<ChannelSftp.LsEntry>();
            try {
                entries.addAll(channel.ls(strategy.getStrRemotePath() + "/" + strategy.getStrRemoteFileName()));
            } catch (SftpException e) {
                if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    throw e;
                }
            }
            for (ChannelSftp.LsEntry entry : entries) {
                if (!entry.getAttrs().isReg()) {
                    continue;
                }
                File file = new File(downloadDir, entry.getFilename());
                channel.get(strategy.getStrRemotePath() + "/" + entry.getFilename(), file.getPath());
                files.add(strategy.isBlZipCompress() ? unzip(file) : file);
            }
            return files;
        } catch (Exception e) {
            throw new RuntimeException("SftpClient downLoad  Error:" + e.getMessage(), e);
        } finally {
            disconnect(channel);
        }
    }

    /** extracts the zip into a folder of its own beside it, deletes the zip and returns the folder */
    private static File unzip(File zip) throws IOException {
        File dir = new File(zip.getParentFile(), zip.getName().replaceFirst("(?i)\\.zip$", ""));
        dir.mkdirs();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                if (entry.isDirectory()) {
                    continue;
                }
                File target = new File(dir, new File(entry.getName()).getName());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        zip.delete();
        return dir;
    }

    @Override
    public void upload(File file, UploadStrategyInfoBean uploadStrategyInfo) {
        ChannelSftp channel = connect();
        try {
            channel.put(file.getPath(), uploadStrategyInfo.getStrRemotePath() + "/" + file.getName());
        } catch (SftpException e) {
            throw new RuntimeException("SftpClient upload Error:" + e.getMessage(), e);
        } finally {
            disconnect(channel);
        }
    }
}
