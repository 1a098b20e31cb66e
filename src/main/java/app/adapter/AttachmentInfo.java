/*
 * Plain holder for an attachment's name, url and integer size.
 */
package app.adapter;

public final class AttachmentInfo {
    public String name;
    public String url;
    public int size;
}
