// Stand-in for SF's SFTP client library (com.sf.sftp.*), which can't be had. The real library asks an ESB host
// where the SFTP server is; this one reads sftp.host, sftp.port, sftp.user and sftp.password straight from the
// ESB info properties file: the file at the path if it exists, else the classpath resource of that name.
package com.sf.sftp.client;

import com.sf.sftp.core.exception.SfSftpLoadESBInfoPropertiesException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SftpClientManager {

    public static final String SAP_CLIENT_TYPE = "SAP";

    private static String esbConfigResourceFile;

    public static void setEsbConfigResourceFile(String path) {
        if (path != null && !"".equals(path)) {
            esbConfigResourceFile = path;
        }
    }

    public static ISftpClient getSftpClient() {
        return getSftpClientInstance(esbConfigResourceFile, SAP_CLIENT_TYPE);
    }

    public static ISftpClient getSftpClientInstance(String path, String clientType) {
        if (path == null || "".equals(path)) {
            path = esbConfigResourceFile;
        }
        Properties esbInfo = new Properties();
        try (InputStream in = new File(path).isFile() ? new FileInputStream(path)
                : SftpClientManager.class.getResourceAsStream("/" + path.replaceFirst("^/", ""))) {
            esbInfo.load(in);
        } catch (Exception e) {
            throw new SfSftpLoadESBInfoPropertiesException("can't load ESB info properties " + path, e);
        }
        return new JschSftpClient(esbInfo);
    }
}
