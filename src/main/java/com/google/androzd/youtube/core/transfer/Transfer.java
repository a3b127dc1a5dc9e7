package com.google.androzd.youtube.core.transfer;

/** SKELETON: a file transfer's state. */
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

    /** SKELETON */
    public static final class MutableTransfer {
        public String filePath;
        public String networkUri;
        public long bytesTotal;
        public long bytesTransfered;
        public Status status;

        public MutableTransfer(Transfer transfer) {
        }

        public Transfer getImmutable() {
            return null;
        }

        public boolean isActive() {
            return false;
        }
    }
}
