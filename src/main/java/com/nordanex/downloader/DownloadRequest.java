/*
 * Describes one file to download: its name, type, remote and local paths, size, priority and an
 * external id. Requests are built only through the nested Builder, whose setters reject empty
 * strings and non-positive sizes, while fields left unset keep the defaults "" and -1. newBuilder
 * copies a request's fields back into a Builder, so a variant can be built without touching the
 * original. A request also serves as a Comparator that orders requests by server path.
 */
package com.nordanex.downloader;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public final class DownloadRequest implements Comparator<DownloadRequest> {
    String filename;
    String type;
    String serverPath;
    String localPath;
    long totalFileSize;
    int priority;

    String foreignId;

    private DownloadRequest(Builder builder) {
        this.filename = builder.filename;
        this.type = builder.type;
        this.serverPath = builder.serverPath;
        this.localPath = builder.localPath;
        this.totalFileSize = builder.totalFileSize;
        this.priority = builder.priority;
        this.foreignId = builder.foreignId;
    }

    /**
     * Package-private path to a Builder pre-filled with this request's values; changes made
     * through it affect only the new request that build() returns.
     */
    Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public int compare(DownloadRequest lhs, DownloadRequest rhs) {
        // Plain String ordering of serverPath, so "/a/b" sorts before "/a/c". Both requests need a
        // non-null serverPath. That holds for any request built here, because the default is ""
        // and the setter rejects null.
        return lhs.serverPath.compareTo(rhs.serverPath);
    }

    public static final class Builder {
        String filename;
        String type;
        String serverPath;
        String localPath;
        long totalFileSize;
        int priority;

        String foreignId;

        /**
         * The -1 size can never come from the setter, which accepts only positive sizes, so it
         * marks a size that was never set.
         */
        public Builder() {
            filename = "";
            type = "";
            serverPath = "";
            localPath = "";
            totalFileSize = -1L;
            priority = -1;

            foreignId = "";
        }

        Builder(DownloadRequest downloadRequest) {
            this.filename = downloadRequest.filename;
            this.type = downloadRequest.type;
            this.serverPath = downloadRequest.serverPath;
            this.localPath = downloadRequest.localPath;
            this.totalFileSize = downloadRequest.totalFileSize;
            this.priority = downloadRequest.priority;

            this.foreignId = downloadRequest.foreignId;
        }

        public Builder filename(String filename) {
            // StringUtils.isEmpty is true for both null and "", so each string setter keeps the
            // field non-null.
            if (StringUtils.isEmpty(filename)) throw new IllegalArgumentException("filename is empty/null");
            this.filename = filename;
            return this;
        }

        public Builder type(String type) {
            if (StringUtils.isEmpty(type)) throw new IllegalArgumentException("type is empty/null");
            this.type = type;
            return this;
        }

        public Builder serverPath(String serverPath) {
            if (StringUtils.isEmpty(serverPath)) throw new IllegalArgumentException("serverPath is empty/null");
            this.serverPath = serverPath;
            return this;
        }

        public Builder localPath(String localPath) {
            if (StringUtils.isEmpty(localPath)) throw new IllegalArgumentException("localPath is empty/null");
            this.localPath = localPath;
            return this;
        }

        public Builder totalFileSize(long totalFileSize) {
            // Zero is rejected too, so the only way a built request holds -1 is by never calling
            // this setter.
            if (totalFileSize <= 0) throw new IllegalArgumentException("totalFileSize <= 0");
            this.totalFileSize = totalFileSize;
            return this;
        }

        public Builder priority(DownloadPriority priority) {
            // Stores the int from DownloadPriority.value(), not the enum itself; a null argument
            // throws NullPointerException.
            this.priority = priority.value();
            return this;
        }

        public Builder foreignId(String foreignId) {
            if (StringUtils.isEmpty(foreignId)) throw new IllegalArgumentException("foreignId is empty/null");
            this.foreignId = foreignId;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
