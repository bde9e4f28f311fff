package app.retry;

import com.google.firebase.installations.Utils;

import java.util.concurrent.TimeUnit;

import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_MULT_CHOICE;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

/**
 * An implementation of exponential backoff for transport layer http errors. Status codes follow three rules:
 *
 *      - A success response code (2xx), 401 or 404 resets the failure count.
 *      - A retryable status code (429, 5xx) increments the failure count and schedules an exponential backoff, capped at 30 minutes.
 *      - Any other status code increments the failure count and blocks requests for 24 hours.
 */
class RetryBackoff {

    private static final long nonRetryableDelayMillis = TimeUnit.HOURS.toMillis(24);
    private static final long maxBackoffMillis = TimeUnit.MINUTES.toMillis(30);

    private final Utils installationsClient = Utils.getInstance();
    private long nextRequestTimeMillis;
    private int failureCount;

    private static boolean isTerminalStatus(int statusCode) {
        // && binds tighter than ||, so this means any 2xx code, or 401, or 404.
        return statusCode >= HTTP_OK && statusCode < HTTP_MULT_CHOICE || statusCode == HTTP_UNAUTHORIZED || statusCode == HTTP_NOT_FOUND;
    }

    private synchronized void resetFailures() {
        failureCount = 0;
    }

    private synchronized long nextBackoffMillis(int statusCode) {
        if (!isRetryableStatus(statusCode)) {
            // Non-retryable codes always wait 24 hours, whatever the failure count.
            return nonRetryableDelayMillis;
        }

        // Grows as 2^failureCount plus a random delay of up to a second; e.g. a failureCount of 3 gives 8
        // plus that delay.
        double exponentialInMillis = Math.pow(2, failureCount) + installationsClient.getRandomDelayForSyncPrevention();
        // Capped at 30 minutes (1,800,000 ms). The cast drops any fraction.
        return (long) Math.min(exponentialInMillis, maxBackoffMillis);
    }

    private static boolean isRetryableStatus(int statusCode) {
        return statusCode == 429 ||
                statusCode >= HTTP_INTERNAL_ERROR && statusCode < 600;
    }

    public synchronized void recordResponse(int statusCode) {
        if(isTerminalStatus(statusCode)) {
            resetFailures();
        } else {
            // The count is raised before the backoff is computed, so the first failure already
            // uses 2^1.
            failureCount++;

            long backoffMillis = nextBackoffMillis(statusCode);
            nextRequestTimeMillis = installationsClient.currentTimeInMillis() + backoffMillis;
        }
    }

    public synchronized boolean shouldRequest() {
        // With no failures, requests always pass. Otherwise the current time must be strictly past the
        // stored deadline.
        return failureCount == 0 || installationsClient.currentTimeInMillis() > nextRequestTimeMillis;
    }

}
