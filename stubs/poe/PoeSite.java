/*
 * Stand-in for the provider's schedule page (ScheduleSyncEngine's POE_URL), which can't be reached here.
 * An HTTP server on 127.0.0.1 that answers the engine's POST (form field seldate = URL-encoded
 * {"date_in":"dd-MM-yyyy"}) with that date's page, built from a schedule data file read again on each
 * request. A date with lines in the file is published: a headline with its date and the gpv-periods list;
 * any other date gets a page without the list (not yet published).
 *
 * Schedule file, one line a queue and date ('#' starts a comment):
 *   2026-12-18 3.1 08:00-12:00 16:00-20:00
 *
 * Run: java stubs/poe/PoeSite.java SCHEDULE_FILE [PORT]   (PORT defaults to 8087)
 */
package poe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PoeSite {
  private static final String[] MONTHS = {"січня", "лютого", "березня", "квітня", "травня", "червня",
      "липня", "серпня", "вересня", "жовтня", "листопада", "грудня"};
  private static final Pattern DATE_IN = Pattern.compile("\"date_in\"\\s*:\\s*\"(\\d{2})-(\\d{2})-(\\d{4})\"");

  private PoeSite() {}

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8087);
    System.out.println("schedule page stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  /** Starts the server on 127.0.0.1 (port 0 takes a free one). */
  public static HttpServer start(Path scheduleFile, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> answer(exchange, scheduleFile));
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, Path scheduleFile) throws IOException {
    String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher date = null;
    for (String field : form.split("&")) {
      if (field.startsWith("seldate=")) {
        date = DATE_IN.matcher(URLDecoder.decode(field.substring(8), StandardCharsets.UTF_8));
      }
    }
    if (!"POST".equals(exchange.getRequestMethod()) || date == null || !date.find()) {
      send(exchange, 400, "seldate wanted");
      return;
    }
    send(exchange, 200, page(date.group(3) + "-" + date.group(2) + "-" + date.group(1),
        Files.readAllLines(scheduleFile, StandardCharsets.UTF_8)));
  }

  /** The page for an ISO date, from the schedule file's lines. */
  public static String page(String iso, Iterable<String> schedule) {
    Map<String, String> queues = new LinkedHashMap<>();
    for (String line : schedule) {
      String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
      if (words.length < 2 || !words[0].equals(iso)) continue;
      StringBuilder spans = new StringBuilder();
      for (int i = 2; i < words.length; i++) {
        spans.append(" <span>").append(words[i].replace("-", "–")).append("</span>");
      }
      queues.put(words[1], spans.toString());
    }
    String[] ymd = iso.split("-");
    String headline = Integer.parseInt(ymd[2]) + " " + MONTHS[Integer.parseInt(ymd[1]) - 1] + " " + ymd[0];
    StringBuilder html = new StringBuilder("<div class=\"gpv-head\">Графік погодинних відключень на ")
        .append(headline).append("</div>\n");
    if (queues.isEmpty()) {
      return html.append("<p>Графік ще не опубліковано</p>\n").toString();
    }
    html.append("<ul class=\"gpv-periods\">\n");
    for (Map.Entry<String, String> q : queues.entrySet()) {
      html.append("<li><b>").append(q.getKey()).append("</b>").append(q.getValue()).append("</li>\n");
    }
    return html.append("</ul>\n<style>.gpv-periods span{margin:0 4px}</style>\n").toString();
  }

  public static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
