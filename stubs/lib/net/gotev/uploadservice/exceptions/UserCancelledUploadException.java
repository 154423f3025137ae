// Stand-in for net.gotev uploadservice 4.x (UserCancelledUploadException), written from the app's callers.
// Passed to the observer's onError when UploadService.stopUpload(id) cancelled the upload.
package net.gotev.uploadservice.exceptions;

public class UserCancelledUploadException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserCancelledUploadException() {
        super("User cancelled upload");
    }
}
