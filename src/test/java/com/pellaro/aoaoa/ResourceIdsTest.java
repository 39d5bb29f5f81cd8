/*
 * Checks that every resource id aapt wrote into the generated R.java under aapt.gen equals the
 * same field in the R classes built with the app. A regex finds each nested class except
 * styleable, then each int field with its hex value, and reflection compares the two values.
 */
package com.pellaro.aoaoa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The build fails when aapt numbers a shipped resource otherwise than the hand-kept R.java. */
public class ResourceIdsTest {

	@Test
	public void aaptGivesEveryResourceItsIdFromR() throws Exception {
		String gen = new String(Files.readAllBytes(new File(System.getProperty("aapt.gen", "target/gen"), "R.java").toPath()),
				StandardCharsets.UTF_8);
		Matcher type = Pattern.compile("static final class (\\w+) \\{([^}]*)\\}").matcher(gen);
		int checked = 0;
		while (type.find()) {
			if (type.group(1).equals("styleable")) {
				continue;
			}
			Class<?> kept = Class.forName("com.pellaro.aoaoa.R$" + type.group(1));
			Matcher field = Pattern.compile("int (\\w+)=0x(\\w+);").matcher(type.group(2));
			while (field.find()) {
				assertEquals(type.group(1) + "." + field.group(1), kept.getField(field.group(1)).getInt(null),
						(int) Long.parseLong(field.group(2), 16));
				checked++;
			}
		}
		System.out.println("resource ids checked: " + checked);
	}
}
