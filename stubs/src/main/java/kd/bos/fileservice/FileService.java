/* Stand-in for the host platform's file service: reads stored files. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

/** A store of files known by url. */
public interface FileService {

    InputStream getInputStream(String url) throws IOException;
}
