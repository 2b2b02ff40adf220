/*
 * Stand-in for a push SDK's message, which no registry here serves: the key-value data that came
 * with a push.
 */
package pushsdk;

import java.util.Map;

public class PushMessage {
    private final Map<String, String> data;

    public PushMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
