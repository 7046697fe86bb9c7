package com.calvetec.shareme.object;

/**
 * One file of a transfer group as kept in the history.
 */
public class TransferObject {
    public enum Type {INCOMING, OUTGOING}

    public enum Flag {PENDING, DONE}

    public long id, groupId, size, sentSize;
    public String friendlyName, file, mimeType, fileName;
    public Type type;
    public Flag flag = Flag.PENDING;
    public int status, progress;

    public TransferObject(long id, long groupId, String friendlyName, String file, String mimeType, long size, Type type) {
        this.id = id;
        this.groupId = groupId;
        this.friendlyName = friendlyName;
        this.file = file;
        this.mimeType = mimeType;
        this.size = size;
        this.type = type;
    }
}
