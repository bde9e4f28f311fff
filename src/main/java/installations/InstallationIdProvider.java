/*
 * Declares asynchronous lookups of an installation id and a token, the token taking a
 * `forceRefresh` flag.
 */
package installations;

import com.google.android.gms.tasks.Task;

public interface InstallationIdProvider {
	
    Task getId();
     Task getToken(boolean forceRefresh);

}
