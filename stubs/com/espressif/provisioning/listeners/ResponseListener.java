// Stand-in for Espressif's provisioning library: hears a custom end point's reply.
package com.espressif.provisioning.listeners;

public interface ResponseListener {
    void onSuccess(byte[] returnData);

    void onFailure(Exception e);
}
