package fr.velbelor.sport.models;

/**
 * One call of the page through the bridge: the plugin action, the id of the page's callback and
 * the arguments as JSON text.
 */
public class JsResult {

    private final String action;
    private final String callbackId;
    private final String args;

    public JsResult(String action, String callbackId, String args) {
        this.action = action;
        this.callbackId = callbackId;
        this.args = args;
    }

    public String getAction() {
        return action;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getArgs() {
        return args;
    }
}
