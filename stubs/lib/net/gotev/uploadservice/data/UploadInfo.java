// Stand-in for net.gotev uploadservice 4.x (UploadInfo), written from the app's callers.
// Snapshot of one upload passed to the observer: its id and how far it has got.
package net.gotev.uploadservice.data;

public class UploadInfo {

    private final String uploadId;
    private final long uploadedBytes;
    private final long totalBytes;

    public UploadInfo(String uploadId, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public String getUploadId() {
        return uploadId;
    }

    public int getProgressPercent() {
        if (totalBytes <= 0) {
            return 0;
        }
        return (int) Math.min(100L, uploadedBytes * 100L / totalBytes);
    }
}
