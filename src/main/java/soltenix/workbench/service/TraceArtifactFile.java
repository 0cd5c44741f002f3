/*
 * Holds one stored trace artifact's bytes, content type and file name. The bytes are cloned on the
 * way in and on every getBytes call, so no caller can change the stored copy.
 */
package soltenix.workbench.service;

/** One file of a run's trace, as stored in run history. */
public final class TraceArtifactFile {
    private final byte[] bytes;
    private final String contentType;
    private final String fileName;

    TraceArtifactFile(byte[] bytes, String contentType, String fileName) {
        this.bytes = bytes.clone();
        this.contentType = contentType;
        this.fileName = fileName;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }
}
