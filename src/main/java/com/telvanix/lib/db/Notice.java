/*
 * Plain holder for one notice row; the constructor sets every field except packageName to an empty
 * string, an empty byte array or zero, so only packageName can start out null.
 */
package com.telvanix.lib.db;

public final class Notice
{
    public String packageName;
    
    public String notificationId;
    
    public String uri;
    
    public byte[] message;
    
    public int lifespan;
    
    public String sender;
    
    public String title;
    
    public int category;
    
    public int msgType;
    
    public int msgFormat;
    
    public Notice(String pkgName)
    {
        this.packageName = pkgName;
        this.notificationId = "";
        this.uri = "";
        this.sender = "";
        this.title = "";
        this.category = 0;
        this.message = new byte[0];
        this.lifespan = 0;
        this.msgType = 0;
        this.msgFormat = 0;
    }
}
