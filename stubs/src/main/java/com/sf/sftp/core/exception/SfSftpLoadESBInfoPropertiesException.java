// Stand-in for SF's SFTP client library (com.sf.sftp.*), which can't be had: the ESB info properties file is missing or unreadable.
package com.sf.sftp.core.exception;

public class SfSftpLoadESBInfoPropertiesException extends RuntimeException {

    public SfSftpLoadESBInfoPropertiesException(String message, Throwable cause) {
        super(message, cause);
    }
}
