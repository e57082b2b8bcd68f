/*
 * Feeds hand-built yr.no XML to Parser and checks what it produces. The period helper builds one
 * time element with fixed precipitation, wind and symbol data around a chosen temperature, and
 * celsius builds that temperature's attributes. Tests that depend on units set the static
 * Forecast.unitSystem first, because the parsed values follow it. Parsed days land in
 * Forecast.forecastMainList and in the LocationData passed in.
 */
package com.zennetor.android.weather.aweathermap.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The main list's day rows from yr.no's six-hour periods, the unit systems, yr.no's dates. */
public class ParserTest {

	private static String period(String day, int from, String var, String temperature) {
		// The end hour wraps with % 24 but keeps the same day, so a period from 18 ends at
		// "2014-03-03T00:00:00". The symbol number is the first two characters of var, so "04d"
		// gives 4, and var must start with two digits.
		return String.format("<time from=\"2014-03-%sT%02d:00:00\" to=\"2014-03-%sT%02d:00:00\">"
				+ "<symbol number=\"%d\" var=\"%s\" /><precipitation value=\"2.5\" />"
				+ "<windDirection deg=\"146.1\" code=\"SSE\" /><windSpeed mps=\"10.0\" />"
				+ "<temperature %s /></time>\n", day, from, day, (from + 6) % 24, Integer.parseInt(var.substring(0, 2)), var, temperature);
	}

	private static String celsius(int value) {
		return "unit=\"celsius\" value=\"" + value + "\"";
	}

	@Test
	public void oneRowADayWithTheWarmestDaytimePeriodAndTheDaysMinAndMax() {
		Forecast.unitSystem = "METRIC1";
		LocationData data = new LocationData();
		data.forecastXml = "<weatherdata><meta><nextupdate>2014-03-03T12:00:00</nextupdate></meta><tabular>\n"
				// Monday: the warm night does not choose the row.
				+ period("03", 0, "01n", celsius(10)) + period("03", 6, "02d", celsius(5))
				+ period("03", 12, "04d", celsius(8)) + period("03", 18, "03n", celsius(3))
				// Tuesday: a warm evening counts for the max only.
				+ period("04", 0, "01n", celsius(-2)) + period("04", 6, "09d", celsius(1))
				+ period("04", 12, "10d", celsius(4)) + period("04", 18, "03n", celsius(20))
				// Wednesday, the last day in the data, gets no row.
				+ period("05", 0, "01n", celsius(0)) + "</tabular></weatherdata>";

		Parser.parseForecastIntoMainList(data);
		// A second parse must still give two rows, so the main list is rebuilt rather than
		// appended to.
		Parser.parseForecastIntoMainList(data);
		assertEquals("2014-03-03T12:00:00", data.nextUpdate);
		assertEquals(2, Forecast.forecastMainList.size());
		ForecastForTimeInterval monday = Forecast.forecastMainList.get(0);
		assertEquals(new DateFormatSymbols().getWeekdays()[Calendar.MONDAY] + "  "
				+ DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2014, 2, 3).getTime())
				+ "<br><b><big>8&deg;C</big></b>", monday.dailyDetailsString);
		// Monday's row takes the 12:00 period (8° beats the 5° at 06:00), so the symbol is d4. The
		// 10° night sets the max and the 3° evening the min.
		assertEquals("d4 3.0 10.0", monday.symbol + " " + monday.minTemperature + " " + monday.maxTemperature);
		ForecastForTimeInterval tuesday = Forecast.forecastMainList.get(1);
		assertTrue(tuesday.dailyDetailsString.startsWith(new DateFormatSymbols().getWeekdays()[Calendar.TUESDAY]));
		// On Tuesday the 12:00 period at 4° beats the 1° at 06:00 and gives d10. The 20° evening
		// only raises the max, and the night gives the -2 min.
		assertEquals("d10 4.0 -2.0 20.0", tuesday.symbol + " " + tuesday.temperature + " "
				+ tuesday.minTemperature + " " + tuesday.maxTemperature);
	}

	private static String shown(String unitSystem, String temperature) {
		Forecast.unitSystem = unitSystem;
		ForecastForTimeInterval p = Parser.parseTimeElement(period("03", 12, "03d", temperature));
		return Math.round(p.temperature) + " " + p.temperatureUnit + ", " + Parser.oneDecimalFormatter.format(p.windspeed)
				+ " " + p.windspeedUnit + ", " + Parser.getFormattedPrecipitation(p) + " " + p.precipitationUnit;
	}

	@Test
	public void periodsAreShownInTheChosenUnitSystem() {
		ForecastForTimeInterval p = Parser.parseTimeElement(period("03", 12, "03d", celsius(20)));
		assertEquals("d3 146.1&deg; SSE 18", p.symbol + " " + p.windDirection + " " + p.toTime.get(Calendar.HOUR_OF_DAY));
		// the day letter alone
		assertEquals("d3", Parser.parseTimeElement(period("03", 12, "03d", celsius(20)).replace("\"03d\"", "\"d\"")).symbol);
		assertEquals("20 C, 10.0 m/s, 2.5 mm", shown("METRIC1", celsius(20)));
		// Worked conversions: 10 m/s times 3.6 is 36 km/h, and about 22.4 mph. 2.5 mm divided by
		// 25.4 is about 0.0984 in, and 20 C becomes 68 F.
		assertEquals("20 C, 36.0 km/h, 2.5 mm", shown("METRIC2", celsius(20)));
		assertEquals("68 F, 22.4 mph, 2.5 mm", shown("USA", celsius(20)));
		assertEquals("20 C, 22.4 mph, 0.0984 in", shown("BRITISH", celsius(20)));
		assertEquals("10 C, 10.0 m/s, 2.5 mm", shown("METRIC1", "unit=\"fahrenheit\" value=\"50\""));
		// Kelvin input stays in kelvin even under USA; only celsius and fahrenheit are converted
		// here.
		assertEquals("280 K, 22.4 mph, 2.5 mm", shown("USA", "unit=\"kelvin\" value=\"280\""));
		// Whole degrees, rounded.
		assertEquals(16, Parser.CtoF(-9));
		assertEquals(-7, Parser.FtoC(20));
	}

	@Test
	public void yrDatesAndTheirErrors() {
		GregorianCalendar t = Parser.parseYrDateTime("2014-03-05T18:30:15");
		assertEquals(new GregorianCalendar(2014, Calendar.MARCH, 5, 18, 30, 15), t);
		assertEquals(new GregorianCalendar(2014, Calendar.MARCH, 5), Parser.parseYrDate("2014-03-05"));
		// A text that does not fit gives the present.
		for (String bad : new String[] { null, "", "2014-03-05", "2014-03-05Tab:cd:ef" }) {
			// A date alone fails here because parseYrDateTime needs the time part too.
			assertNow(Parser.parseYrDateTime(bad));
		}
		for (String bad : new String[] { null, "2014-03", "2014-Mar-05" }) {
			assertNow(Parser.parseYrDate(bad));
		}
	}

	private static void assertNow(GregorianCalendar cal) {
		// Five seconds of slack covers the time between the fallback being made and this check.
		assertTrue(Math.abs(cal.getTimeInMillis() - System.currentTimeMillis()) < 5000);
	}
}
