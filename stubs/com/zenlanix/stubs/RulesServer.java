/*
 * Stand-in for the rules server behind BuildConfig.RULES_BASE_URL, which can't be had here.
 * It serves one {version, rules, script} bundle file as <base URL>bundle.json on this machine,
 * with an ETag made from the file's content, and answers 304 with no body when the request's
 * If-None-Match holds that ETag. The file is read at each request, so editing it publishes
 * a new bundle.
 *
 * Start: java stubs/com/zenlanix/stubs/RulesServer.java <bundle.json> [port]
 */
package com.zenlanix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class RulesServer implements AutoCloseable {
    private final HttpServer server;

    public RulesServer(Path bundle, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rules/bundle.json", exchange -> {
            byte[] body = Files.readAllBytes(bundle);
            String etag = "\"" + sha256(body) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    /** The base URL to give RulesRepository in place of BuildConfig.RULES_BASE_URL. */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/rules/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        RulesServer server = new RulesServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at " + server.baseUrl() + "bundle.json");
    }
}
