package com.miretec.stubs;

import java.io.IOException;

/**
 * Starts the three stand-ins this machine lacks: the sign-on server (8000), the camera platform (8001)
 * and the portal (8002). Ports may be changed with the system properties stubs.signon.port,
 * stubs.camera.port and stubs.portal.port.
 */
public final class Stubs {

    private Stubs() {
    }

    public static void main(String[] args) {
        int signOn = Integer.getInteger("stubs.signon.port", 8000);
        int camera = Integer.getInteger("stubs.camera.port", 8001);
        int portal = Integer.getInteger("stubs.portal.port", 8002);
        try {
            SignOnServer.start(signOn);
            CameraPlatform.start(camera);
            Portal.start(portal);
        } catch (IOException e) {
            // a port in use: stop here rather than run with a part of the stand-ins
            System.err.println("stand-ins not started, ports " + signOn + ", " + camera + ", " + portal + ": " + e);
            System.exit(1);
        }
    }
}
