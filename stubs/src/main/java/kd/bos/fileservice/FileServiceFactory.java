/* Stand-in for the host platform's file service: attachments are files in a local folder. */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;

/** Hands out file services. */
public final class FileServiceFactory {

    private FileServiceFactory() {
    }

    /**
     * Reads a url as a path under the folder named by system property standin.attachment.dir
     * (default: java.io.tmpdir).
     */
    public static FileService getAttachmentFileService() {
        return url -> new FileInputStream(new File(
                System.getProperty("standin.attachment.dir", System.getProperty("java.io.tmpdir")), url));
    }
}
