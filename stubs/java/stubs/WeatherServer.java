/*
 * Serves yr.no-style place searches, forecast.xml and hour-by-hour XML, plus the nearest-place and
 * places-in-a-box look-ups, over local HTTP. Every answer comes from the places file. handle sends
 * each path to search, nearest, box or forecast, and turns any bad query or unknown place into a
 * plain 404. Unlike yr.no, whose forecasts come from weather models, each forecast here is
 * computed by formulas from the place's latitude, longitude and id and the current hour. Within
 * one hour it therefore gives the same document and shows no real weather.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for yr.no (place search page, forecast.xml, forecast_hour_by_hour.xml) and for the
 * app's own place servers (geonamesServer/nl: nearest place, geonamesServer/gd: places in a box).
 * Listens on 127.0.0.1 ports 80 and 8080, both serving every path. Answers are worked out from the
 * places file (system property stubs.places, default stubs/places.txt) and the current time.
 */
public class WeatherServer {

	/** One line of the places file: geonameid|name|lat|lng|path|CC. */
	static class Place {
		int id;
		String name, path, cc, line;
		double lat, lng;

		/** Path's first segment with spaces, e.g. "United Kingdom". */
		String country() {
			return path.split("/")[0].replace('_', ' ');
		}

		/** yr.no's place path, e.g. "/place/Finland/Uusimaa/Espoo~660129/". */
		String href() {
			return "/place/" + path + "/" + name.replace(' ', '_') + (cc.equals("NO") ? "" : "~" + id) + "/";
		}
	}

	private static List<Place> places;
	private static boolean started = false;

	static synchronized List<Place> places() {
		if (places == null) {
			places = new ArrayList<Place>();
			String file = System.getProperty("stubs.places", "stubs/places.txt");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					String[] f = line.trim().split("\\|");
					if (line.startsWith("#") || f.length != 6)
						continue;
					Place p = new Place();
					p.id = Integer.parseInt(f[0]);
					p.name = f[1];
					p.lat = Double.parseDouble(f[2]);
					p.lng = Double.parseDouble(f[3]);
					p.path = f[4];
					p.cc = f[5];
					p.line = line.trim();
					places.add(p);
				}
			} catch (IOException e) {
				System.err.println("stubs.WeatherServer: cannot read " + file + ": " + e);
			}
		}
		return places;
	}

	/** Names compare without case, and "_" counts as a space. */
	static boolean sameName(String a, String b) {
		return a.replace('_', ' ').trim().equalsIgnoreCase(b.replace('_', ' ').trim());
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 12742 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static Place nearest(double lat, double lng) {
		Place best = null;
		for (Place p : places())
			if (best == null || distance(lat, lng, p.lat, p.lng) < distance(lat, lng, best.lat, best.lng))
				best = p;
		return best;
	}

	/** Starts the server once; ports another copy already serves are left to it. */
	public static synchronized void start() {
		if (started)
			return;
		started = true;
		places();
		for (int port : new int[] { 80, 8080 }) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
				server.createContext("/", WeatherServer::handle);
				server.start();
			} catch (IOException e) {
				if (!String.valueOf(e.getMessage()).contains("in use"))
					System.err.println("stubs.WeatherServer: port " + port + " not served: " + e);
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stubs.WeatherServer: 127.0.0.1:80 and :8080, " + places().size() + " places");
		Thread.currentThread().join();
	}

	static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "text/plain; charset=utf-8", body;
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/soek/soek.aspx")) {
				type = "text/html; charset=utf-8";
				body = search(q.getOrDefault("sted", ""));
			} else if (path.equals("/geonamesServer/nl")) {
				body = nearest(Double.parseDouble(q.get("a1")), Double.parseDouble(q.get("a2"))).line + "\n";
			} else if (path.equals("/geonamesServer/gd")) {
				body = box(Double.parseDouble(q.get("a1")), Double.parseDouble(q.get("a2")),
						Double.parseDouble(q.get("b1")), Double.parseDouble(q.get("b2")), Integer.parseInt(q.get("l")));
			} else {
				type = "text/xml; charset=utf-8";
				body = forecast(path);
			}
		} catch (RuntimeException e) {
			body = null;
		}
		if (body == null) {
			status = 404;
			type = "text/plain; charset=utf-8";
			body = "Not found\n";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	/** Result rows numbered <td>1</td>, <td>2</td>, ..., each with the place's link. */
	static String search(String name) {
		StringBuilder sb = new StringBuilder("<html>\n<head><title>Search</title></head>\n<body>\n<table>\n");
		int n = 0;
		for (Place p : places())
			if (name.trim().length() > 0 && sameName(p.name, name))
				sb.append("<tr><td>").append(++n).append("</td><td><a href=\"").append(p.href()).append("\">")
						.append(p.name).append("</a></td><td>").append(p.path.replace('/', ',').replace('_', ' '))
						.append("</td></tr>\n");
		return sb.append("</table>\n</body>\n</html>\n").toString();
	}

	/** Up to max places inside the box, one after another, each closed by <br>. */
	static String box(double south, double north, double west, double east, int max) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (Place p : places())
			if (n < max && p.lat >= south && p.lat <= north && p.lng >= west && p.lng <= east) {
				sb.append(p.line).append("<br>");
				n++;
			}
		return sb.append("\n").toString();
	}

	/** /place/PATH/NAME[~id]/forecast.xml or .../forecast_hour_by_hour.xml; null for no such place. */
	static String forecast(String rawPath) {
		String[] seg = rawPath.split("/");
		int last = seg.length - 1;
		if (seg.length < 5 || !seg[1].equals("place")
				|| !(seg[last].equals("forecast.xml") || seg[last].equals("forecast_hour_by_hour.xml")))
			return null;
		StringBuilder path = new StringBuilder();
		for (int i = 2; i < last - 1; i++)
			path.append(i > 2 ? "/" : "").append(URLDecoder.decode(seg[i], StandardCharsets.UTF_8));
		String name = URLDecoder.decode(seg[last - 1], StandardCharsets.UTF_8);
		String id = null;
		if (name.contains("~")) {
			id = name.substring(name.indexOf('~') + 1);
			name = name.substring(0, name.indexOf('~'));
		}
		for (Place p : places())
			if (sameName(p.name, name) && sameName(p.path, path.toString()) && (id == null || id.equals("" + p.id)))
				return weatherdata(p, seg[last].equals("forecast.xml"));
		return null;
	}

	static final String[] COMPASS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

	/** yr.no's forecast document: six-hour periods over nine days, or hours over 48 hours. */
	static String weatherdata(Place p, boolean sixHours) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime hour = LocalDateTime.now(zone).truncatedTo(ChronoUnit.HOURS);
		LocalDateTime from = sixHours ? hour.withHour(hour.getHour() / 6 * 6) : hour;
		int step = sixHours ? 6 : 1, count = sixHours ? 36 : 48;
		double[] sun = sun(p, hour.withHour(12).atZone(zone).toEpochSecond());
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n");
		sb.append("  <location>\n    <name>").append(p.name).append("</name>\n    <country>").append(p.country())
				.append("</country>\n    <location latitude=\"").append(p.lat).append("\" longitude=\"").append(p.lng)
				.append("\" geobase=\"geonames\" geobaseid=\"").append(p.id).append("\" />\n  </location>\n");
		sb.append("  <meta>\n    <lastupdate>").append(yr(hour)).append("</lastupdate>\n    <nextupdate>")
				.append(yr(hour.plusHours(1))).append("</nextupdate>\n  </meta>\n");
		sb.append("  <sun rise=\"").append(yr(local(sun[0], zone))).append("\" set=\"").append(yr(local(sun[1], zone)))
				.append("\" />\n  <forecast>\n    <tabular>\n");
		for (int i = 0; i < count; i++) {
			LocalDateTime f = from.plusHours(i * step), t = f.plusHours(step);
			long mid = f.atZone(zone).toEpochSecond() + step * 1800L;
			double h = mid / 3600.0;
			double[] s = sun(p, mid);
			boolean day = s[2] > 0;
			// Temperature: a base falling with latitude, a seasonal swing, a daily sine peaking at
			// 15 solar time and a slower wave for passing weather.
			double doy = LocalDate.ofEpochDay(mid / 86400).getDayOfYear();
			double solarHour = ((mid % 86400) / 3600.0 + p.lng / 15 + 24) % 24;
			double lat = Math.abs(p.lat);
			int temp = (int) Math.round(33 - 0.45 * lat - Math.signum(p.lat) * 0.18 * lat * Math.cos(2 * Math.PI * (doy - 15) / 365.25)
					+ 4 * Math.sin(2 * Math.PI * (solarHour - 9) / 24) + 3 * Math.sin(h / 31 + p.id % 97));
			double w = 0.5 + 0.35 * Math.sin(h / 19 + p.lat) + 0.15 * Math.sin(h / 5.3 + p.lng);
			int symbol = symbol(w, temp);
			if (!day && s[3] < 6.5) {
				// The dark season's variants of sun, partly cloudy, rain showers and snow showers.
				symbol = symbol == 1 ? 16 : symbol == 3 ? 17 : symbol == 5 ? 18 : symbol == 8 ? 19 : symbol;
			}
			double rate = symbol == 10 ? 2.5 : symbol == 6 || symbol == 11 || symbol == 14 ? 1.5
					: symbol == 9 || symbol == 12 || symbol == 13 ? 0.8 : symbol == 5 || symbol == 7 || symbol == 8 || symbol >= 18 ? 0.3 : 0;
			double deg = ((p.id % 360) + h * 4 + 90 * Math.sin(h / 23)) % 360;
			double mps = (1 + 4 * (1 + Math.sin(h / 13 + p.lng))) * (0.8 + lat / 150);
			sb.append("      <time from=\"").append(yr(f)).append("\" to=\"").append(yr(t)).append("\"")
					.append(sixHours ? " period=\"" + (f.getHour() / 6) + "\"" : "").append(">\n");
			sb.append(String.format(Locale.ROOT, "        <symbol number=\"%d\" var=\"%02d%s\" />\n", symbol, symbol, day ? "d" : "n"));
			sb.append(String.format(Locale.ROOT, "        <precipitation value=\"%.1f\" />\n", rate * (0.5 + w) * step));
			sb.append(String.format(Locale.ROOT, "        <windDirection deg=\"%.1f\" code=\"%s\" />\n", deg, COMPASS[(int) Math.round(deg / 22.5) % 16]));
			sb.append(String.format(Locale.ROOT, "        <windSpeed mps=\"%.1f\" />\n", mps));
			sb.append(String.format(Locale.ROOT, "        <temperature unit=\"celsius\" value=\"%d\" />\n", temp));
			sb.append("      </time>\n");
		}
		return sb.append("    </tabular>\n  </forecast>\n</weatherdata>\n").toString();
	}

	/** Weather value w (0..1) and temperature to yr.no's symbol number 1..15. */
	static int symbol(double w, int temp) {
		int kind = temp > 2 ? 0 : temp >= 0 ? 1 : 2;
		if (w < 0.18) return 1;
		if (w < 0.32) return 2;
		if (w < 0.46) return 3;
		if (w < 0.58) return 4;
		if (w < 0.62) return 15;
		if (w < 0.70) return new int[] { 5, 7, 8 }[kind];
		if (w < 0.74) return 6;
		if (w < 0.85) return new int[] { 9, 12, 13 }[kind];
		if (w < 0.92) return new int[] { 10, 12, 13 }[kind];
		return new int[] { 11, 11, 14 }[kind];
	}

	/**
	 * Sun for the place on the day of the given time (epoch seconds): sunrise and sunset in epoch
	 * seconds, the sun's height above the horizon at that time (> 0 by day) and the day's length in
	 * hours.
	 */
	static double[] sun(Place p, long epoch) {
		double doy = LocalDate.ofEpochDay(epoch / 86400).getDayOfYear(), lat = Math.toRadians(p.lat);
		double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + doy) / 365);
		double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
		double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
		long midnight = epoch - epoch % 86400;
		double noon = 12 - p.lng / 15;
		double hourAngle = Math.toRadians(((epoch % 86400) / 3600.0 + p.lng / 15 - 12) * 15);
		double height = Math.sin(lat) * Math.sin(decl) + Math.cos(lat) * Math.cos(decl) * Math.cos(hourAngle) - Math.sin(Math.toRadians(-0.833));
		return new double[] { midnight + (noon - halfDay) * 3600, midnight + (noon + halfDay) * 3600, height, 2 * halfDay };
	}

	static LocalDateTime local(double epoch, ZoneId zone) {
		return LocalDateTime.ofEpochSecond((long) epoch, 0, zone.getRules().getOffset(Instant.ofEpochSecond((long) epoch)));
	}

	/** yyyy-MM-ddTHH:mm:ss */
	static String yr(LocalDateTime t) {
		return String.format(Locale.ROOT, "%04d-%02d-%02dT%02d:%02d:%02d", t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
				t.getHour(), t.getMinute(), t.getSecond());
	}
}
