/*
 * Checks that each resource in the R.txt that aapt writes to the build folder, whose type and name
 * are also a field of the committed R, holds the same id. Lines split into kind, type, name and
 * value; single ids compare as eight-digit hex, styleable arrays as the brace list arrayText
 * rebuilds. Lines naming no R class or field are skipped, but one match at least is required.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** The ids aapt gives the resources (target/R.txt) are the ones the committed R holds. */
public class ResourceIdsTest {

    @Test
    public void aaptIdsMatchCommittedR() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("build.dir", "target"), "R.txt"));
        int matched = 0;
        for (String line : lines) {
            // "int string yes 0x7f07006f" or "int[] styleable Name { 0x7f010000 }"
            String[] parts = line.split(" ", 4);
            Field field;
            try {
                field = Class.forName("com.obvetra.miniatlas.R$" + parts[1]).getField(parts[2]);
            } catch (ClassNotFoundException | NoSuchFieldException notInR) {
                continue;
            }
            Object value = field.get(null);
            String expected = value instanceof int[] ? arrayText((int[]) value) : String.format("0x%08x", (Integer) value);
            // Integer.decode reads the 0x prefix and the format pads and lower-cases, so
            // 0x7F07006F would still equal 0x7f07006f.
            String actual = parts[0].equals("int") ? String.format("0x%08x", Integer.decode(parts[3])) : parts[3];
            assertEquals(line, expected, actual);
            matched++;
        }
        assertTrue("R.txt names none of R's resources", matched > 0);
    }

    private static String arrayText(int[] values) {
        StringBuilder text = new StringBuilder("{ ");
        for (int i = 0; i < values.length; i++) {
            // The separators must match aapt's spacing exactly, as in "{ 0x7f010000, 0x7f010001
            // }", since arrays are compared as text.
            text.append(i == 0 ? "" : ", ").append(String.format("0x%08x", values[i]));
        }
        return text.append(" }").toString();
    }
}
