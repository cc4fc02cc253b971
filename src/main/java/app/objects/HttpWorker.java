/*
 * Runs the HTTP requests of one SyncJob on a worker thread, one SyncTask at a time. Each task gets
 * a loop of one or more hops, because redirects are followed manually. Each hop builds a query
 * string or request body, sends it, and passes the response stream to the job's parseResponse. It
 * then gathers headers and cookies and reads Location to decide whether another hop follows.
 * Cookies persist across tasks in the shared cookieManager. Results are reported per task through
 * setState, and the job must still be NEW when run starts.
 */
package app.objects;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class HttpWorker implements Runnable {

    /**
     * Optional shared cookie jar: when null, no Cookie header is sent and Set-Cookie values are
     * kept only on the task, not stored.
     */
    public CookieManager cookieManager = null;

    public enum HttpMethod {GET, POST}

    public SyncJob task;


    public HttpWorker(SyncJob t) {
        this.task = t;
    }

    public final void logDebug(String mess) {
        Log.d("HTTPWorker", mess);
    }

    public final void logError(String mess, Throwable e) {
        Log.e("HTTPWorker", mess, e);
    }

    private static boolean isSameOrigin(URL origin, URL target) {
        if (!origin.getHost().equalsIgnoreCase(target.getHost())) return false;
        boolean targetHttps = "https".equalsIgnoreCase(target.getProtocol());
        if (!origin.getProtocol().equalsIgnoreCase(target.getProtocol())) {
            return targetHttps && "http".equalsIgnoreCase(origin.getProtocol());
        }
        int originPort = origin.getPort() == -1 ? origin.getDefaultPort() : origin.getPort();
        int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
        return originPort == targetPort;
    }


    @Override
    public final void run() {
        logDebug("run(): " + this.task.state + ", " + this.task.getTasks().size());


        Thread.currentThread();

        // Guards against running a job twice; any state other than NEW makes this call a no-op.
        if (this.task.state != SyncJob.SyncState.NEW) return;
        this.task.setState(SyncJob.SyncState.START, null);

        // An empty job finishes at once as OKLOCAL without touching the network.
        if (task.getTasks().size() == 0) {
            task.setState(SyncJob.SyncState.OKLOCAL, null);
            return;
        }

        logDebug("RQ size : " + task.getTasks().size());

        for (SyncTask t : task.getTasks()) {

            HttpURLConnection connection = null;
            try {
                // clear the redirect locations of a previous run
                t.items = null;
                URL originUrlObject = new URL(t.url);
                // Stays ERRPART unless some hop's parseResponse returns true, which makes the
                // whole task OKPART.
                SyncJob.SyncState overallTaskResult = SyncJob.SyncState.ERRPART;

                // redirect icerigi
                SyncTask redirectTask = t;

                // Each pass is one HTTP request; redirectTask is the same SyncTask object, whose
                // url is overwritten with each Location.
                while (redirectTask != null) {
                    String url = redirectTask.url;

                    HttpMethod reqMethod = task.method;
                    // Once a redirect has been recorded, later hops are sent as GET whatever the
                    // job's method is.
                    if (redirectTask.getItems().size() > 0) reqMethod = HttpMethod.GET;

                    // The payload becomes a query string only on the first hop, so redirect hops
                    // do not repeat it.
                    if (reqMethod == HttpMethod.GET && redirectTask.payload != null && redirectTask.getItems().size() == 0) {
                        try {
                            // Values are cast to String. A failure while building the query is
                            // logged, and the URL is left without the new arguments.
                            Map<String, String> payloadMap = (Map<String, String>) redirectTask.payload;

                            if (payloadMap.size() > 0) {
                                StringBuffer bufArgs = new StringBuffer();
                                for (String key : payloadMap.keySet()) {
                                    if (bufArgs.length() > 0) {
                                        bufArgs.append("&");
                                    }
                                    bufArgs.append(key).append("=").append(URLEncoder.encode(payloadMap.get(key), "UTF-8"));
                                }
                                if (!url.contains("?")) {
                                    url += "?";
                                } else {
                                    url += "&";
                                }
                                url += bufArgs.toString();
                            }
                        } catch (Exception e) {
                            logError("er> " + e.getMessage(), e);
                        }

                    }

                    // A URL that already ended in "?" gets "?&a=..." from the step above, and this
                    // turns it into "?a=...".
                    if (url.contains("?&")) url = url.replace("?&", "?");

                    URL urlObject = new URL(url);
                    connection = (HttpURLConnection) urlObject.openConnection();

                    connection.setRequestMethod(reqMethod.name());

                    // The first hop always carries credentials; redirect hops carry them only when
                    // isSameOrigin allows it.
                    boolean sendCredentials = redirectTask.getItems().size() == 0
                            || isSameOrigin(originUrlObject, urlObject);

                    logDebug(" reqUrl=" + url);
                    logDebug(" reqContent=" + task.message);

                    // This writes the job-wide field, so the JSON default also applies to every
                    // later task and hop in this job.
                    if (reqMethod == HttpMethod.POST && task.message == null)
                        task.message = "application/json; charset=UTF-8";

                    if (task.message != null)
                        connection.setRequestProperty("Content-Type", task.message);

                    // Every stored cookie is sent, whatever its domain, joined as one Cookie
                    // header.
                    if (sendCredentials && this.cookieManager != null && this.cookieManager.getCookieStore().getCookies().size() > 0) {
                        // stored cookies are joined with ';'
                        String cookies = TextUtils.join("; ", this.cookieManager.getCookieStore().getCookies());
                        logDebug(" reqCookies count=" + this.cookieManager.getCookieStore().getCookies().size());

                        connection.setRequestProperty("Cookie", cookies);
                    }

                    connection.setChunkedStreamingMode(0);
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(30000);
                    // Automatic redirects are off so this loop can apply the credential rule per
                    // hop and record each Location.
                    connection.setInstanceFollowRedirects(false);

                    // user agent
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36 OPR/48.0.2685.39");
                    connection.setRequestProperty("Accept-Language", "en-US, en;q=0.8");
                    connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");

                    connection.setRequestProperty("Host", "" + urlObject.getHost());
                    connection.setRequestProperty("Connection", "keep-alive");


                    if (sendCredentials && task.label != null) connection.setRequestProperty("Authorization", "Bearer " + task.label);

                    // do we need to write in data?
                    if (reqMethod == HttpMethod.POST && (redirectTask.payload != null)) {


                        // build the request body
                        String dataToSend = "";
                        // Gson instances come from a pool; the finally block returns it even when
                        // serialization throws.
                        if ("application/json; charset=UTF-8".equals(task.message)) {
                            Gson gson = ObjectDatabase.obtainGson();
                            try {
                                dataToSend = gson.toJson(redirectTask.payload);
                            } finally {
                                ObjectDatabase.returnGson(gson);
                            }
                        } else if ("application/x-www-form-urlencoded".equals(task.message)) {
                            Map<String, Object> argMap = (Map<String, Object>) redirectTask.payload;
                            StringBuilder sb = new StringBuilder();
                            for (Map.Entry<String, Object> entry : argMap.entrySet()) {
                                if (sb.length() != 0) {
                                    sb.append('&');
                                }
                                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                                sb.append('=');
                                sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                            }
                            dataToSend = sb.toString();
                        }

                        logDebug("dataToSend " + dataToSend);
                        // Any other content type leaves dataToSend empty, so only the octet-stream
                        // branch adds real content.
                        byte[] dataToSendBytes = dataToSend.getBytes("UTF-8");


                        // do we need to write in binary?
                        if (task.message.equals(("application/octet-stream"))) {
                            connection.setDoOutput(true);
                            ZipOutputStream zos = new ZipOutputStream(connection.getOutputStream());

                            byte[] buffer = new byte[16384];
                            ZipEntry zeDataEntry = new ZipEntry("postData");
                            zos.putNextEntry(zeDataEntry);
                            zos.write(dataToSendBytes);
                            zos.closeEntry();
                            zos.flush();

                            FileInputStream fileInputStream;
                            ZipEntry zeFileEntry;

                            if (redirectTask.params != null && redirectTask.params.size() > 0) {

                                InputStream is;
                                for (NameValue el : redirectTask.params) {
                                    // Only exact File instances match here; a File is named by its
                                    // file name, while a stream uses the param's name.
                                    if (el.value.getClass() == File.class) {
                                        File etalonFile = (File) el.value;
                                        fileInputStream =
                                                new FileInputStream(etalonFile);
                                        zeFileEntry = new ZipEntry(etalonFile.getName());
                                        zos.putNextEntry(zeFileEntry);
                                        int size;
                                        while ((size = fileInputStream.read(buffer)) > 0) {
                                            zos.write(buffer, 0, size);
                                        }
                                        zos.closeEntry();
                                        fileInputStream.close();
                                    } else if (el.value instanceof InputStream) {
                                        is = (InputStream) el.value;
                                        zeFileEntry = new ZipEntry(el.name);
                                        zos.putNextEntry(zeFileEntry);
                                        int size;
                                        while ((size = is.read(buffer)) > 0) {
                                            zos.write(buffer, 0, size);
                                        }
                                        zos.closeEntry();
                                        ((InputStream) el.value).close();
                                    } else {
                                        logDebug("TODO(else): attachment.getAttachment().getClass()=" + el.value.getClass());
                                    }
                                    zos.flush();
                                }
                            }
                        } else {
                            // writing content length
                            connection.addRequestProperty("Content-Length", String.valueOf(dataToSendBytes.length));
                            connection.setDoOutput(true);

                            // writing output
                            OutputStream reqBody = connection.getOutputStream();
                            reqBody.write(dataToSendBytes);
                            reqBody.flush();
                        }
                    }


                    // getResponseCode sends the request and reads the status. Calling it again
                    // returns the cached code.
                    logDebug(" ResponseCode = " + connection.getResponseCode());
                    connection.getResponseCode();

                    // HttpURLConnection.getInputStream throws for error statuses (400 and up), so
                    // such a response ends in the outer catch as ERRPART.
                    if (task.parseResponse(redirectTask, connection.getInputStream())) {
                        overallTaskResult = SyncJob.SyncState.OKPART;
                    }

                    Map<String, List<String>> headerFieldsCurrent;
                    List<HttpCookie> cookislist;

                    // The first hop starts new header and cookie collections. Later hops append to
                    // those saved on the task, so a chain accumulates every hop's headers.
                    if (redirectTask.getItems().size() == 0) {
                        headerFieldsCurrent = new HashMap<>();
                        cookislist = new ArrayList<>();
                    } else {
                        headerFieldsCurrent = redirectTask.responseHeaders;
                        cookislist = redirectTask.cookies;
                    }

                    logDebug("RESP header START ---");
                    String redirectURI = null;
                    // getHeaderFields can include a null key for the status line; HashMap accepts
                    // it, so it is collected like any header.
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {

                        List<String> tmpList;
                        tmpList = headerFieldsCurrent.get(entry.getKey());
                        if (tmpList == null) tmpList = new ArrayList<>();

                        boolean isCookieKey = "Set-Cookie".equalsIgnoreCase(entry.getKey());
                        boolean isLocationKey = "Location".equalsIgnoreCase(entry.getKey());

                        for (Object value : entry.getValue()) {
                            String localValue = (String) value;
                            tmpList.add(localValue);

                            // cookies
                            if (isCookieKey) {
                                // Every parsed cookie is added to the task's list, but only the
                                // first cookie of each header is added to the shared store, with a
                                // null URI.
                                List<HttpCookie> c = (HttpCookie.parse(localValue));
                                if (c != null && c.size() > 0) {
                                    cookislist.addAll(c);

                                    if (this.cookieManager != null) {
                                        logDebug("RESP cookie: " + c.get(0).getName());
                                        this.cookieManager.getCookieStore().add(null, c.get(0));
                                    }
                                }

                                // finding redirect address
                            } else if (isLocationKey) {
                                // If several Location values arrive, the last one wins.
                                redirectURI = localValue;
                            }
                        }
                        // Cookie values are masked in the log.
                        logDebug("RESP header> " + entry.getKey() + " : " + (isCookieKey ? "<hidden>" : tmpList));
                        headerFieldsCurrent.put(entry.getKey(), tmpList);
                    }

                    logDebug("RESP header END ---");

                    logDebug("new redirect url:" + redirectURI + " , number of redirect locations already in the list = " + redirectTask.getItems().size());

                    if (redirectURI == null) {
                        redirectTask = null;
                    } else {
                        // Stops after 11 followed redirects: hop n sees n-1 recorded locations, so
                        // the 12th response carrying Location ends the loop.
                        if (redirectTask.getItems().size() > 10) {
                            Log.w("HTTPWorker", "redirect: TOO MANY (>10): " + redirectTask.getItems().size());
                            redirectTask = null;
                        } else {
                            redirectTask.url = redirectURI;
                        }
                        if (redirectTask != null) redirectTask.getItems().add(redirectURI);
                    }

                    // keep the collected headers and cookies on the task
                    if (redirectTask != null) {
                        redirectTask.responseHeaders = headerFieldsCurrent;
                        redirectTask.cookies = cookislist;
                    }


                    connection.disconnect();
                }

                // Reported once per task, after its whole redirect chain.
                task.setState(overallTaskResult, t);
            } catch (Exception e) {
                // Any exception, such as a bad URL or an error status, marks only this task
                // ERRPART, and the loop continues with the next task.
                task.setState(SyncJob.SyncState.ERRPART, t);
                try {
                    // connection is null if the failure came before the first openConnection; the
                    // resulting exception is caught and logged here.
                    connection.disconnect();
                } catch (Exception ex) {
                    logError("Exception on try disconnect: " + ex.getMessage(), ex);
                    ex.printStackTrace();
                }

                logError("Exception!!! " + e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }
}
