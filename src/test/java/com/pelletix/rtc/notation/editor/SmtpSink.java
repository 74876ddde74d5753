/*
 * Runs a small SMTP server on a loopback port the system picks: a daemon thread accepts one
 * connection at a time, records the MAIL FROM, RCPT TO and DATA lines into a Mail, and queues that
 * Mail once its body ends. A test passes getPort to its sender, then calls take once per expected
 * mail, which gives the mails in arrival order. close shuts the server socket, which ends the
 * accept loop.
 */
package com.pelletix.rtc.notation.editor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A loopback SMTP sink for tests: accepts every mail and queues its envelope and text. */
class SmtpSink implements AutoCloseable {
    /**
     * Recipients keep the order of their RCPT lines; data holds the body lines, each followed by a
     * newline, without the closing dot.
     */
    static class Mail {
        String from;
        final List<String> recipients = new ArrayList<String>();
        final StringBuilder data = new StringBuilder();
    }

    /**
     * Port 0 lets the system pick a free port; the backlog is 5 and only the loopback address is
     * bound.
     */
    private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    private final LinkedBlockingQueue<Mail> mails = new LinkedBlockingQueue<Mail>();

    SmtpSink() throws Exception {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    // Each connection is served to its end before the next one is accepted; any
                    // exception, including the one accept throws after close, only ends that
                    // round, and the isClosed check then stops the loop.
                    try (Socket socket = server.accept()) {
                        serve(socket);
                    } catch (Exception e) {
                        // closed
                    }
                }
            }
        }, "smtp-sink");
        // A daemon thread does not keep the JVM running when a sink is left open.
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() {
        return server.getLocalPort();
    }

    Mail take() throws InterruptedException {
        // Waits at most 10 seconds and returns null if no mail was queued in that time.
        return mails.poll(10, TimeUnit.SECONDS);
    }

    private void serve(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        out.print("220 localhost sink\r\n");
        out.flush();
        Mail mail = new Mail();
        String line;
        while ((line = in.readLine()) != null) {
            // Commands match regardless of case, but addresses are cut from the original line, so
            // their case is kept; commands not listed here, such as HELO, only get the 250 reply.
            String command = line.toUpperCase();
            if (command.startsWith("MAIL FROM:")) {
                mail.from = line.substring(10).trim();
            } else if (command.startsWith("RCPT TO:")) {
                mail.recipients.add(line.substring(8).trim());
            } else if (command.equals("DATA")) {
                out.print("354 go on\r\n");
                out.flush();
                // Reads body lines up to a lone dot; if the stream ends first, readLine gives
                // null, and the resulting NullPointerException ends the connection through the
                // accept loop's catch.
                while (!(line = in.readLine()).equals(".")) {
                    mail.data.append(line).append('\n');
                }
                mails.add(mail);
                // A fresh Mail lets one connection carry several messages.
                mail = new Mail();
            } else if (command.equals("QUIT")) {
                out.print("221 bye\r\n");
                out.flush();
                return;
            }
            // Every command except QUIT gets 250, DATA included, where it serves as the reply to
            // the finished message.
            out.print("250 ok\r\n");
            out.flush();
        }
    }

    public void close() throws Exception {
        server.close();
    }
}
