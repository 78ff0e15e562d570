package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.junit.jupiter.api.Test;

class PDFStringDateTest {

    @Test
    void dateRoundTrip() {
        Calendar cal = new GregorianCalendar(new SimpleTimeZone(-(5*60+30)*60000, "X"));
        cal.clear();
        cal.set(2024, Calendar.JANUARY, 31, 23, 59, 58);
        PDFString s = new PDFString(cal);
        assertEquals("D:20240131235958-05'30'", s.decode(TextEncoding.PDF_2));
        assertEquals(cal.getTimeInMillis(), PDFString.toCalendar(s.decode(TextEncoding.PDF_2)).getTimeInMillis());
        // Fields after the year may be left out; Z is UTC
        Calendar year = PDFString.toCalendar("D:2023Z");
        assertEquals(2023, year.get(Calendar.YEAR));
        assertEquals(0, year.get(Calendar.MONTH));
        assertEquals(1, year.get(Calendar.DAY_OF_MONTH));
    }
}
