/*
 * Batches pixel events into one query string and sends each batch as a single HTTP GET. The first
 * addEvent starts a batch by clearing the buffer and recording a batch start time. Each event
 * becomes a fragment holding its offset from that start, and a full buffer is pushed before the
 * new fragment is added. push fills the URL template, sends it through the injected HttpClient and
 * starts a new batch. addEvent and push are synchronized on the instance, because they share the
 * buffer and the batch start time.
 */
package com.garlerio.access.apps.brain.pixel;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class BrainPixelService {

    private static final String TAG = "BrainPixelService";
    private static final Logger LOG = Logger.getLogger(TAG);

    private static final String DEFAULT_TEAM_IDENTIFIER = "maww";
    /**
     * Its six %s slots are filled in order: team identifier, uas hash, batch start, version, the
     * batched event fragments, and the batch start again.
     */
    private static final String DEFAULT_BRAIN_PIXEL_SKELETON = "https://px.tracking.example/t.gif?_c=0&_f=b1?b=%s&uas=%s&rec=u&t=%s&version=%s&os=ANDROID&brand=examplebrand&device=m3%s?t=%s";

    /**
     * Caps the length in chars of the batched fragments only, not of the complete URL built from
     * the template.
     */
    private static final int REQUEST_LIMIT = 1000;

    private StringBuffer request = new StringBuffer(REQUEST_LIMIT);

    private HttpClient httpClient;
    private String version;
    private String uniqueId;
    private String uasHash;

    /**
     * Zero means no batch has started yet. After each push it holds the push time rather than
     * zero, so the next batch is measured from that moment.
     */
    private long globalTimestamp;

    /**
     * Constructor
     *
     * @param httpClient aHttpClient
     * @param version    a version
     * @param uniqueId   a uniqueId
     * @param psec       a psec
     */
    public BrainPixelService(final HttpClient httpClient, final String version, final String uniqueId, final String psec) {
        this.httpClient = httpClient;
        this.version = version;
        this.uniqueId = uniqueId;
        // The hash is computed once per instance. With the three-argument constructor psec is
        // empty, so only uniqueId is hashed; Java concatenation turns a null uniqueId into the
        // text "null".
        this.uasHash = getUasAsHashForXUID(uniqueId + psec);
    }

    /**
     * Constructor
     *
     * @param httpClient aHttpClient
     * @param version aVersion
     * @param uniqueId anUniqueId
     */
    public BrainPixelService(final HttpClient httpClient, final String version, final String uniqueId) {
        this(httpClient, version, uniqueId, "");
    }

    /**
     * Add an {@link PixelEvent} instance to the service, at the end it's still needed to execute {@link BrainPixelService#push()} !
     *
     * @param anEvent anEvent
     */
    public synchronized void addEvent(final PixelEvent anEvent) {

        // Only the very first event starts a batch here; later batches are started by push.
        if (globalTimestamp == 0) {
            initFreshRequest();
        }

        LOG.info("addEvent: " + anEvent);

        String eventString = eventToString(anEvent);

        // Example: a 980-char buffer plus a 30-char fragment gives 1010, which is over 1000, so
        // the buffer is pushed first. A single fragment over 1000 chars is still appended after
        // the push. An incomplete event adds an empty fragment.
        if (request.length() + eventString.length() <= REQUEST_LIMIT) {
            request.append(eventString);
        } else {
            LOG.info("Request string limit hit, push current string");
            this.push();
            // The fragment is rebuilt because push moved the batch start, so the offset must be
            // measured from the new start.
            request.append(eventToString(anEvent));
        }
    }

    /**
     * Push request to web.
     */
    public synchronized void push() {
        // With an empty buffer nothing is sent and the batch start is left unchanged.
        if ((request != null) && (request.length() > 0)) {
            String requestToPush = request.toString();
            pushEventRequest(requestToPush);
            initFreshRequest();
        }
    }

    /**
     * Add a {@link PixelEvent} and directly push the complete set to the backend.
     *
     * @param anEvent anEvent
     */
    public void addAndPushEvent(final PixelEvent anEvent) {

        // Each call takes the lock on its own, so another thread's event can slip in between them
        // and go out in the same push.
        addEvent(anEvent);
        push();
    }

    private void initFreshRequest() {
        request.delete(0, request.length());
        globalTimestamp = System.currentTimeMillis();
    }

    private String getUasAsHashForXUID(final String s) {

        String result = "";

        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(s.getBytes("UTF-8"));
            // BigInteger drops leading zeros, so the hex string can be shorter than 40 digits. If
            // anything throws, the result stays empty.
            result = new BigInteger(1, crypt.digest()).toString(16);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception on getUasAsHashForXUID", e);
        }

        return result;
    }

    private String eventToString(final PixelEvent anEvent) {

        LOG.info("eventToString " + anEvent);

        String result = "";

        // Events missing a timestamp or section name produce an empty fragment and add nothing to
        // the batch.
        if (anEvent != null && anEvent.getTimestamp() != null && anEvent.getSectionName() != null) {
            // Offset in milliseconds from the batch start. Example: an event at 1500 in a batch
            // started at 1000 gives p=500; an event older than the batch start gives a negative
            // offset.
            long properDiff = anEvent.getTimestamp() - globalTimestamp;
            result = String.format("?p=%s&n=%s", properDiff, anEvent.getSectionName());
            if (anEvent.getKeyAdditionalLabel() != null) {
                // String.valueOf writes a null label value as the text "null".
                result = result + String.format("&%s=%s", anEvent.getKeyAdditionalLabel(), String.valueOf(anEvent.getAdditionalLabelValue()));
            }

        }

        return result;
    }

    private void pushEventRequest(final String req) {

        String urlString = buildCompleteBatchingRequest(req);

        // urlString is null only when req is empty, so both checks reject the same case.
        if (urlString != null && req.length() > 0) {
            fireAndForget(urlString);
        } else {
            LOG.info("Could not push event request(s): " + urlString);
        }
    }

    private String buildCompleteBatchingRequest(final String requestString) {

        String completeRequest = null;

       if ((requestString != null) && (requestString.length() > 0)) {

            completeRequest = String.format(DEFAULT_BRAIN_PIXEL_SKELETON, DEFAULT_TEAM_IDENTIFIER, uasHash, globalTimestamp, version, requestString, globalTimestamp);

        } else {
            LOG.info("Could not build batching string for requestString: " + requestString);
        }

        LOG.info("buildCompleteBatchingRequest " + completeRequest);

        return completeRequest;
    }

    /**
     * firing only, w/o need to handle with the response
     *
     * @param urlString urlString
     */
    private void fireAndForget(final String urlString) {

        LOG.info("fireAndForget " + urlString);
        HttpGet httpGet = new HttpGet(urlString);
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // A non-200 status is only logged. Neither it nor an IOException reaches the caller,
            // and the batch is dropped either way.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                LOG.info("fireAndForget was not successful " + httpResponse);
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "fireAndForget error", e);
        }
    }
}
