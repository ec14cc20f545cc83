package com.pelvelin.cfaexam.stub;

import com.pelvelin.cfaexam.util.BitPermuteBase64Codec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's own exam server, which can't be had here. It listens on 127.0.0.1 and
 * serves a data folder (stubs/data is a sample): the book table, a book's questions, question
 * images under /cfa/, and WeChat pay orders. It encodes and decodes with the app's own
 * BitPermuteBase64Codec. It is a billing stand-in: an order it makes marks nobody paid.
 */
public class AppServer {
    private final File dataDir;
    private final HttpServer server;

    public AppServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/book/query-all-book-info.do", exchange -> {
            File table = new File(dataDir, "booktable.json");
            if (!table.isFile()) {
                send(exchange, 404, "no book table");
                return;
            }
            send(exchange, 200, BitPermuteBase64Codec.encode(read(table)));
        });
        server.createContext("/book/query-questions-by-book-id.do", exchange -> {
            String bookId = BitPermuteBase64Codec.decode2(form(exchange).get("bookId"));
            File book = bookId == null || !bookId.matches("\\d+") ? null : new File(dataDir, "questions/book_" + bookId + ".json");
            if (book == null || !book.isFile()) {
                send(exchange, 404, "no such book");
                return;
            }
            send(exchange, 200, read(book));
        });
        server.createContext("/member/create-calc-order.do", exchange -> {
            try {
                JSONObject order = new JSONObject(BitPermuteBase64Codec.decode2(form(exchange).get("orderData")));
                String wechatId = order.optString("wechatId", "");
                if (wechatId.isEmpty()) {
                    send(exchange, 400, "no wechatId");
                    return;
                }
                send(exchange, 200, BitPermuteBase64Codec.encode(createOrder(wechatId, order.optString("price")).toString()));
            } catch (JSONException | NullPointerException e) {
                send(exchange, 400, "bad orderData");
            }
        });
        server.createContext("/cfa/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/cfa/".length());
            File file = new File(dataDir, path);
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, "not found");
                return;
            }
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        });
    }

    public AppServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static JSONObject createOrder(String wechatId, String price) throws JSONException {
        String orderId = UUID.randomUUID().toString().replace("-", "");
        String prepayId = "wx" + orderId.substring(0, 16);
        String noncestr = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        JSONObject data = new JSONObject();
        data.put("orderId", orderId);
        data.put("wechatPrepayId", prepayId);
        data.put("noncestr", noncestr);
        data.put("timestamp", timestamp);
        data.put("sign", sha1(wechatId + "&" + price + "&" + prepayId + "&" + noncestr + "&" + timestamp));
        return new JSONObject().put("data", data);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
