/*
 * Telnet client for localhost at a given port. invoke opens the connection and exposes an
 * autoflushing writer and the raw input stream; close disconnects.
 */
package com.hp.util.simulator;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

class TelnetConnect {

    private int number;
    private int portforwardPort;
    private PrintWriter pw;
    private InputStream br;
    TelnetClient tc;

    public TelnetConnect(int portforwardPort) {
        this.number = number;
        this.portforwardPort = portforwardPort;
    }

    public PrintWriter getPw() {
        return pw;
    }

    public InputStream getBr() {
        return br;
    }

    /**
     * Must be called before getPw or getBr, which return null until it runs.
     */
    public TelnetConnect invoke() throws Exception {
        tc = new TelnetClient();
        TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler("VT100", false, false, true, false);
        EchoOptionHandler echoopt = new EchoOptionHandler(true, false, true, false);
        SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);

        tc.connect("localhost", portforwardPort);
        // Autoflush applies only to println, printf and format; print alone stays buffered.
        pw = new PrintWriter(tc.getOutputStream(), true);
        br = tc.getInputStream();
        return this;
    }

    public void close() throws IOException {
        // Does nothing when invoke never ran.
        if (tc != null)
            tc.disconnect();
    }
}
