/*
 * Runs OtherCode.main with System.out swapped for a buffer, then checks the single value it
 * prints, trimmed of its line end.
 */
package com.ixroria.tpms;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class OtherCodeTest {

    @Test
    public void printsTheCheckByteOfTheSensorVoltageQuery() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        // The finally block restores the real stream even if main throws, so later tests still
        // print normally.
        try {
            OtherCode.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // 55 ^ AA ^ 06 ^ 05 ^ 00
        assertEquals("FC", printed.toString().trim());
    }
}
