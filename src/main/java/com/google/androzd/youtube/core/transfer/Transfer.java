/*
 * Holds a file transfer's state in two forms. Transfer is immutable. MutableTransfer is copied
 * from a Transfer, can have its fields changed, and can be turned back into a new Transfer with
 * getImmutable. The file path identifies the transfer, and bytesTransfered counts progress toward
 * bytesTotal.
 */
package com.google.androzd.youtube.core.transfer;

/** The state of one file transfer, keyed by its file path. */
public final class Transfer {
    public enum Status {
        PENDING, RUNNING, COMPLETED, FAILED
    }

    public final String filePath;
    public final String networkUri;
    public final long bytesTotal;
    public final long bytesTransfered;
    public final Status status;

    public Transfer(String filePath, String networkUri, long bytesTotal, long bytesTransfered,
            Status status) {
        this.filePath = filePath;
        this.networkUri = networkUri;
        this.bytesTotal = bytesTotal;
        this.bytesTransfered = bytesTransfered;
        this.status = status;
    }

    /** A transfer's state while the service changes it. */
    public static final class MutableTransfer {
        public String filePath;
        public String networkUri;
        public long bytesTotal;
        public long bytesTransfered;
        public Status status;

        public MutableTransfer(Transfer transfer) {
            filePath = transfer.filePath;
            networkUri = transfer.networkUri;
            bytesTotal = transfer.bytesTotal;
            bytesTransfered = transfer.bytesTransfered;
            status = transfer.status;
        }

        /**
         * Builds a fresh snapshot on each call; later changes to this object don't reach Transfers
         * already made.
         */
        public Transfer getImmutable() {
            return new Transfer(filePath, networkUri, bytesTotal, bytesTransfered, status);
        }

        /** A pending or running transfer still has work to do. */
        public boolean isActive() {
            // COMPLETED and FAILED count as inactive, and so does a null status.
            return status == Status.PENDING || status == Status.RUNNING;
        }
    }
}
