/*
 * Checks the text layout of FSIException.toString, with the title, message, stack trace, cause
 * message and cause stack trace, and checks that a null title, an empty message and a null cause
 * leave out their sections.
 */
package com.gartalin.library.java.exceptions;

import static org.junit.Assert.*;

import org.junit.Test;

public class FSIExceptionTest {

	@Test
	public void toStringListsTitleMessageAndCause() {
		String s = new FSIException("Bad File", "cannot read", new IllegalStateException("disk gone")).toString();
		assertTrue(s.startsWith("FSI Exception\n Title: Bad File\n Message:\n   cannot read\n Stack Trace:\n"));
		assertTrue(s.contains(" Cause Message:\n   disk gone\n Cause Stack Trace:\njava.lang.IllegalStateException: disk gone"));
		String bare = new FSIException(null, "", null).toString();
		assertFalse(bare.contains(" Title:") || bare.contains(" Message:") || bare.contains(" Cause"));
	}
}
