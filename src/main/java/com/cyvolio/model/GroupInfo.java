/*
 * Serializable group description holding an id, name, owner, notice, member list and avatar image.
 * Because Bitmap is not Serializable, the avatar is transient, and the private
 * writeObject/readObject hooks carry it as PNG bytes after the default fields.
 */
package com.cyvolio.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class GroupInfo implements Serializable
{
    private long id;
    private String name;
    private String ownerName;
    private String ownerPhone;

    private transient Bitmap avatar;
    private String notice;
    /**
     * Serialized with the group, so both the list and each GroupMember in it must be serializable.
     */
    private List<GroupMember> members;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setAvatar(Bitmap avatar)
    {
        this.avatar = avatar;
    }

    public void setMembers(List<GroupMember> members)
    {
        this.members = members;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    public Bitmap getAvatar()
    {
        return avatar;
    }

    public void setOwnerPhone(String ownerPhone)
    {
        this.ownerPhone = ownerPhone;
    }

    public List<GroupMember> getMembers()
    {
        return members;
    }

    public void setNotice(String notice)
    {
        this.notice = notice;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerPhone() {
        return ownerPhone;
    }

    public String getNotice() {
        return notice;
    }

    /**
     * Writes the default fields first, then the PNG byte array or null. readObject reads in the
     * same order, so the two must change together.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        byte[] png = null;
        if (avatar != null)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality argument.
            avatar.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            png = bytes.toByteArray();
        }
        out.writeObject(png);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        byte[] png = (byte[]) in.readObject();
        // A null array restores no avatar, and bytes that BitmapFactory cannot decode also give
        // null.
        avatar = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
