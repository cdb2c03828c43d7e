// Stand-in for SF's SFTP client library (com.sf.sftp.*), which can't be had: the SFTP server could not be reached or refused the login.
package com.sf.sftp.core.exception;

public class SfSftpESBHostConnectionException extends RuntimeException {

    public SfSftpESBHostConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
