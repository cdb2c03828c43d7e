// Stand-in for the ESB's SFTP server, which can't be had here: serves a local folder over SFTP with Apache MINA SSHD,
// on the host and port and with the user and password of the stand-in ESB info file esbinfo.properties.
package com.sf.module.esb.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class EsbSftpServer {

    public static SshServer start(String host, int port, String user, String password, Path root) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(host);
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        server.start();
        return server;
    }

    /** args: the folder to serve (default sftp-root) */
    public static void main(String[] args) throws Exception {
        Properties esbInfo = new Properties();
        try (InputStream in = EsbSftpServer.class.getResourceAsStream("/esbinfo.properties")) {
            esbInfo.load(in);
        }
        Path root = Files.createDirectories(Paths.get(args.length > 0 ? args[0] : "sftp-root"));
        SshServer server = start(esbInfo.getProperty("sftp.host"), Integer.parseInt(esbInfo.getProperty("sftp.port")),
                esbInfo.getProperty("sftp.user"), esbInfo.getProperty("sftp.password"), root);
        System.out.println("SFTP stand-in serving " + root.toAbsolutePath() + " on " + server.getHost() + ":" + server.getPort());
        Thread.currentThread().join();
    }
}
