/*
 * Plain holder for a request's URL, response text, start time and attachments.
 */
package app.objects;

public final class RequestItem {

    public String response;

    public long startTime = 0;
    public Object attachments;
    public String url;

}
