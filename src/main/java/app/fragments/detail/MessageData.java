/*
 * Plain holder for a message's headers, address list and label list, filled through setters;
 * headers and labels can be read back, while addresses can only be set.
 */
package app.fragments.detail;

import java.util.List;
import java.util.Map;

public class MessageData {

    private Map headers;
    private List addresses;
    private List labels;

    public Map getHeaders() {
        return headers;
    }

    public List getLabels() {
        return labels;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public void setAddresses(List addresses) {
        this.addresses = addresses;
    }

    public void setLabels(List labels) {
        this.labels = labels;
    }
}
